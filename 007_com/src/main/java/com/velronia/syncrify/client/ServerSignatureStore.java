package com.velronia.syncrify.client;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.commons.exception.VelroniaException;
import logging.Logger;
import app.sync.support.LicenseInfo;
import app.crypt.ClientUtils;
import app.xml.XmlDocument;

/**
 * Encapsulates all known server signatures.
 * <br>
 * The store is an XmlDocument implemented over a File. The file name is hard coded to "ServerSigs.xml".
 */
public final class ServerSignatureStore extends XmlDocument
{
    /**
     * The only instance of this class.
     */
    private static ServerSignatureStore instance = null;

    /**
     * Holds instances of settings. Each ServerSignature represents the signature as it was presented by the server.
     */
    private Set<ServerSignature> signatures;

    /**
     * Constructor is private. One should use getInstance() to get an instance of this class.
     */
    private ServerSignatureStore()
    {
       
        signatures = new HashSet<ServerSignature>();
        File signatureFile = getSignatureFile();
        if (signatureFile.exists())
        {
            // When the signature file exists, we should be able to read from it.
            if (!loadFile(signatureFile))
            {
                Logger.log(Logger.ERROR, this, "Unable to read " + signatureFile);
                return;
            }

            Node signatureListNode = findElement("SignatureList", 2);
            if (signatureListNode == null) return;

            // Check all children nodes
            NodeList nodes = signatureListNode.getChildNodes();
            for (int ndx = 0; ndx < nodes.getLength(); ndx++)
            {
                Node node = nodes.item(ndx);
                // Work on relevant nodes
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    // Read the content of the node.
                    String connectionUrl = getNodeTextOrDefault(node, "ConnUrl", "");
                    String signature = getNodeTextOrDefault(node, "Signature", "");
                    // A missing or non-numeric SExp value becomes 0.
                    long supportExpiry = ClientUtils.toLong(getNodeTextOrDefault(node, "SExp", "0"), 0);
                    boolean useWebSmtp = getNodeTextOrDefault(node, "UseWebSmtp", "false").equals("true");

                    // Create a new instance of ServerSignature with the content extracted. 
                    ServerSignature sig = new ServerSignature(connectionUrl, signature, supportExpiry, useWebSmtp);

                    // Add it to the collection.
                    signatures.add(sig);
                }
            }
        }
    }

    /**
     * Returns the only instance of this class.
     * 
     * @return the instance
     */
    public static ServerSignatureStore getInstance()
    {
        // This is lazy creation without locking, so the file is read on first use.
        if (instance == null) instance = new ServerSignatureStore();
        return instance;
    }

    /**
     * Returns signature and other settings for a given server (provided as a complete connection URL)
     * 
     * @param connectionUrl
     *            the connection URL
     * @return signature
     */
    public final LicenseInfo getSettings(String connectionUrl)
    {
        ServerSignature sig = findSignature(connectionUrl);
        if (sig == null) return null;

        LicenseInfo settings = new LicenseInfo();
        settings.setSignature(sig.signature);
        settings.setSupportExpirationDate(sig.supportExpiry);
        settings.setUseWebSmtp(sig.useWebSmtp);

        return settings;

    }

    private ServerSignature findSignature(String connectionUrl)
    {
        Iterator<ServerSignature> itr = signatures.iterator();
        // iterate over all the values in the list, to see if a matching elements exists
        while (itr.hasNext())
        {
            ServerSignature element = itr.next();
            // The match ignores case, which fits addSignature storing lower-cased URLs.
            if (element.url.equalsIgnoreCase(connectionUrl)) return element;
        }
        return null;
    }

    /**
     * Adds a new signature, or updates the existing one.
     * 
     * @param url
     *            the connection string to the server
     * @param signature
     *            uniquely identifies server.
     * @param supportExpiry
     *            time when support expires.
     * @param useWebSmtp
     *            indicates whether WEB/SMTP should be used
     * @return true if change was made, false if nothing changed.
     * @throws VelroniaException
     *             if the URL is malformed
     */
    public final boolean addSignature(String url, String signature, long supportExpiry, boolean useWebSmtp) throws VelroniaException
    {
        try
        {
            // URLs are stored normalized and lower-cased so that later case-insensitive lookups
            // and case-sensitive equals agree.
            String fixedUrl = ClientUtils.normalizeUrl(url).toLowerCase();
            ServerSignature newElement = new ServerSignature(fixedUrl, signature, supportExpiry, useWebSmtp);
            newElement.lastUpdated = System.currentTimeMillis();
            // The lookup uses fixedUrl, so a URL that only matches after normalizing is found
            // and updated in place.
            ServerSignature oldElement = findSignature(fixedUrl);
            if (oldElement == null)
            {
                // No need to do merging, add the new one instead
                signatures.add(newElement);
                return true;
            }
            boolean same = oldElement.url.equalsIgnoreCase(newElement.url) && oldElement.signature.equals(newElement.signature)
                    && oldElement.supportExpiry == newElement.supportExpiry && oldElement.useWebSmtp == newElement.useWebSmtp;
            // lastUpdated changes only when some value differs, so an unchanged signature returns
            // false. Callers can use that to skip save().
            if (!same)
            {
                oldElement.lastUpdated = newElement.lastUpdated;
                oldElement.signature = newElement.signature;
                oldElement.supportExpiry = newElement.supportExpiry;
                oldElement.useWebSmtp = newElement.useWebSmtp;

                return true;
            }
            return false;
        }
        catch (MalformedURLException e)
        {
            throw new VelroniaException(e.getMessage());
        }
    }

    private static File getSignatureFile()
    {
        return new File(ClientEnvironment.getInstance().getConfigFolder(), "ServerSigs.xml");
    }

    /**
     * Saves back the serialized bits and pieces onto the disk and onto XMLDocument.
     */
    public final boolean save()
    {
        // Create a new xml document
        document = createDocument();

        // Create the root node
        Node root = document.createElement("ServerSignatures");
        document.appendChild(root);

        // Create the SignatureList parent node in the document
        Node plNode = document.createElement("SignatureList");
        root.appendChild(plNode);

        // Append all signatures as nodes to this node.
        Iterator<ServerSignature> signatureIterator = signatures.iterator();
        while (signatureIterator.hasNext())
        {
            Element oneNode;
            ServerSignature sig = signatureIterator.next();
            oneNode = document.createElement("Server");
            // lastUpdated is written out but is not read back by the constructor, so it resets to
            // 0 after a reload.
            oneNode.setAttribute("lastUpdated", "" + sig.lastUpdated);
            appendTextElement(oneNode, "ConnUrl", sig.url);
            appendTextElement(oneNode, "Signature", sig.signature);
            appendTextElement(oneNode, "SExp", "" + sig.supportExpiry);
            appendTextElement(oneNode, "UseWebSmtp", ""+ sig.useWebSmtp);
            plNode.appendChild(oneNode);
        }

        return saveFile(getSignatureFile());
    }

    /**
     * Defines a single server signature, for a specific URL
     */
    final class ServerSignature
    {
        /**
         * Contains connection as a URL used to connect to this server
         */
        String url;

        /**
         * Uniquely identifies a server
         */
        String signature;

        /**
         * Contains end of support time for the server
         */
        long supportExpiry;

        /**
         * Whether Web SMTP is used to send requests.
         */
        boolean useWebSmtp;

        /**
         * Last time signature was modified
         */
        long lastUpdated;

        /**
         * Constructor.
         * 
         * @param url
         * @param signature
         * @param supportExpiry
         * @param useWebSmtp
         */
        ServerSignature(String url, String signature, long supportExpiry, boolean useWebSmtp)
        {
            this.url = url;
            this.signature = signature;
            this.supportExpiry = supportExpiry;
            this.useWebSmtp = useWebSmtp;
        }

        @Override
        public final String toString()
        {
            return url;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (obj instanceof ServerSignature)
            {
                ServerSignature other = (ServerSignature) obj;
                // Identity is the URL alone, compared with case. Two entries differing only in
                // signature count as equal within the HashSet.
                return url.equals(other.url);
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            return url.hashCode();
        }

    }
}
