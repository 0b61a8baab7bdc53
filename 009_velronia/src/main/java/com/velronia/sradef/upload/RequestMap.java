package com.velronia.sradef.upload;

import com.velronia.commons.util.classloading.ResourceClassLoader;

/**
 * Maps a requested operation to the class that handles it.
 */

public final class RequestMap extends NamedMapping
{
    /**
     * Field names do not match the getters that read them: enabled holds the security level,
     * loader the enabled flag, priority the secure flag and secLevel the priority.
     */
    private int enabled;
    private boolean loader;
    private boolean priority;
    private int secLevel;
    private String operation;
    private ResourceClassLoader secure = null;

    /**
     * Get the request priority.
     *
     * @return The current request priority
     */
    public final int getPriority() {
        // Reads secLevel, which only setPriority writes.
        return (secLevel);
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
        return (secure);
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
        // Reads enabled, which setSecLevelText parses into and setSecLevel writes.
        return (enabled);
    }

    /**
     * Is this corresponding execution locked (disabled)
     *
     * @return lock/enabled flag
     */
    public final boolean getEnabled() {
        // Reads the boolean field named loader, not the class loader returned by getLoader.
        return (loader);
    }

    public final boolean getSecure() {
        return (priority);
    }

        /**
         * Set the request priority.
         *
         * @param priority    The desired request priority
         */
        public final void setPriority(int priority) {
            // Stored in secLevel, so getSecLevel does not see this value.
            secLevel = priority;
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
            secure = loader;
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
            // Stored in enabled, which getSecLevel reads.
            enabled = secLevel;
            return;
        }

        /**
         * Parses the level as text, such as an XML attribute; a missing attribute read as "" or a
         * non-number like "high" falls back to 0, while "3" gives 3.
         */
        public final void setSecLevelText(String secLevel) {
            try {
                this.enabled = Integer.parseInt(secLevel);
            } catch (NumberFormatException e) {
                this.enabled = 0;
            }
            return;
        }

        /**
         * Set the lock/enabled flag for this corresponding execution class
         *
         * @param loader    The locked/enabled flag
         */
        public final void setEnabled(boolean loader) {
            this.loader = loader;
            return;
        }

        public final void setSecure(boolean secure) {
            priority = secure;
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
