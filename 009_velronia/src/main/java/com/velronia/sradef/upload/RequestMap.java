package com.velronia.sradef.upload;

import com.velronia.commons.util.classloading.ResourceClassLoader;

/**
 * Maps a requested operation to the class that handles it.
 */

public final class RequestMap extends NamedMapping
{
    private int secLevel;
    private boolean enabled;
    private boolean secure;
    private int priority;
    private String operation;
    private ResourceClassLoader loader = null;

    /**
     * Get the request priority.
     *
     * @return The current request priority
     */
    public final int getPriority() {
        return (priority);
    }

    /**
     * Get the fully qualified name of the Java class.
     *
     * @return The fully qualified Java class name
     */
    @Override
    public final String getClassName() {
        return (className);
    }

    public final ResourceClassLoader getLoader() {
        return (loader);
    }

    /**
     * Get the operation requested.
     *
     * @return The operation requested
     */
    public final String getOperation() {
        return (operation);
    }

    /**
     * Get the security code of the corresponding operation
     *
     * @return The security code of the corresponding operation.
     */
    public final int getSecLevel() {
        return (secLevel);
    }

    /**
     * Is this corresponding execution locked (disabled)
     *
     * @return lock/enabled flag
     */
    public final boolean getEnabled() {
        return (enabled);
    }

    public final boolean getSecure() {
        return (secure);
    }

        /**
         * Set the request priority.
         *
         * @param priority    The desired request priority
         */
        public final void setPriority(int priority) {
            this.priority = priority;
            return;
        }

        /**
         * Set the fully qualified name of the Java class.
         *
         * @param className The fully qualified class name
         */
        @Override
        public final void setClassName(String className) {
            this.className = className;
            return;
        }

        public final void setLoader(ResourceClassLoader loader) {
            this.loader = loader;
        }

        /**
         * Set the operation requested.
         *
         * @param operation The operation requested
         */
        public final void setOperation(String operation) {
            this.operation = operation;
            return;
        }

        /**
         * Set the security code of the corresponding operation.
         *
         * @param secLevel The security code of the corresponding operation
         */
        public final void setSecLevel(int secLevel) {
            this.secLevel = secLevel;
            return;
        }

        /**
         * Parses the level as text, such as an XML attribute; a missing attribute read as "" or a
         * non-number like "high" falls back to 0, while "3" gives 3.
         */
        public final void setSecLevelText(String secLevel) {
            try {
                this.secLevel = Integer.parseInt(secLevel);
            } catch (NumberFormatException e) {
                this.secLevel = 0;
            }
            return;
        }

        /**
         * Set the lock/enabled flag for this corresponding execution class
         *
         * @param enabled    The locked/enabled flag
         */
        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
            return;
        }

        public final void setSecure(boolean secure) {
            this.secure = secure;
        }

        /**
         * Return a String representation of this object.
         */
        @Override
        public final String toString() {
            // Returns only the operation name, which may be null if setOperation was never called.
            return operation;
        }
}
