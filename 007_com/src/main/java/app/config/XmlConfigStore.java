/*
 * Reads and writes AppConfig parameters as parameter elements under Configuration/parameters in
 * AppConfig.xml in the client configuration folder. load feeds each valid element to
 * AppConfig.addParameter and decodes values marked encrypted. save rebuilds the whole document
 * from the config's table and encodes the values whose names are in the shared encrypted-name set.
 */
package app.config;

import com.velronia.syncrify.client.ClientEnvironment;
import app.crypt.ClientUtils;
import app.xml.XmlDocument;
import logging.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlConfigStore extends XmlDocument 
{
  /**
   * A non-null set is used by reference, so caller and store see the same names.
   */
  private Set<String> encryptedParamNames;
  
  public XmlConfigStore(Set<String> encryptedParamNames)
  {
    if (encryptedParamNames == null)
    {
      this.encryptedParamNames = new HashSet<String>();
    }
    else
    {
      this.encryptedParamNames = encryptedParamNames;
    }
  }
  
  private static String getConfigFilePath() {
    return ClientEnvironment.getInstance().getConfigFolder() + "AppConfig.xml";
  }
  
  /**
   * Returns whether the configuration file was read.
   */
  public final boolean load(AppConfig config)
  {
    // A missing file returns false, which AppConfig takes as the signal to write a new file.
    if (! new File(getConfigFilePath()).exists())
    {
      return false;
    }
    
    if (! loadFileByName(getConfigFilePath()))
    {
      return false;
    }
    
    try
    {
      Node node = this.findElement("parameters", 2);
      Node child;
      ParameterHolder oneHolder;
      Element e;
      
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
        if ((child = children.item(i)).getNodeType() == Node.ELEMENT_NODE)
        {
          e = (Element)child;
          if (! e.hasAttribute("name") || ! e.hasAttribute("value") || ! e.hasAttribute("type"))
          {
            Logger.log(Logger.WARN, this, "Incomplete parameter node found in XML. Will skip it");
            continue;
          }
          
          oneHolder = new ParameterHolder();
          oneHolder.setName(e.getAttribute("name"));
          
          // Decoding is chosen per element from the file, independent of the encrypted-name set,
          // and the flag is compared case-insensitively.
          if (e.getAttribute("encrypted") != null 
              && e.getAttribute("encrypted").equalsIgnoreCase("true"))
          {
            oneHolder.setValue(ClientUtils.decodeValue(e.getAttribute("value"), 16));
          }
          else
          {
            oneHolder.setValue(e.getAttribute("value"));
          }

          try
          {
            // An unparsable type falls back to 1 (string); a number outside 1 to 4, such as 7,
            // makes addParameter throw, which ends the load with false after earlier parameters
            // were added.
            oneHolder.setType( Short.parseShort(e.getAttribute("type")));
          }
          catch (NumberFormatException ne)
          {
            Logger.log(Logger.WARN, this, "Invalid type specified for " + oneHolder.getName() + " parameter");
            oneHolder.setType((short) 1);
          }
          
          // addParameter keeps the first of two names differing only in case, so later duplicates
          // in the file are ignored.
          config.addParameter(oneHolder.getName(), oneHolder.getValue(), oneHolder.getType());
        }
      }
    }
    catch (Exception e)
    {
      Logger.log(Logger.ERROR, this, e.getMessage());
      return false;
    }
    
    return true;
  }
  
  /**
   * Returns whether parameters were saved successfully to file
   */
  public final boolean save(AppConfig config)
  {
    Logger.log(Logger.DEBUG, this, "About to a save profile. File name is " + getConfigFilePath());

    // A new document is built each time, so the file ends up holding exactly the current table.
    this.document = createDocument();

    Node rootNode, aNode;
    Element e;
    
    rootNode = this.document.createElement("Configuration");
    this.document.appendChild(rootNode);
    
    aNode = this.document.createElement("parameters");
    rootNode.appendChild(createIndent(1));
    rootNode.appendChild(aNode);
    
    ParameterHolder oneHolder = null;
    Iterator<ParameterHolder> iter = config.getParameters().values().iterator();
    
    while (iter.hasNext())
    {
      oneHolder = iter.next();
      
      e =  this.document.createElement("parameter");
      e.setAttribute("name", oneHolder.getName());
      // The set lookup uses the holder's original-case name, so a name listed with different case
      // is written in plain text.
      if (this.encryptedParamNames.contains(oneHolder.getName()))
      {
        e.setAttribute("value", ClientUtils.encodeValue(oneHolder.getValue(), 16));
        e.setAttribute("encrypted", "true");
      }
      else
      {
        e.setAttribute("value", oneHolder.getValue());
      }
      
      e.setAttribute("type", oneHolder.getType() + "");

      // Whitespace nodes are interleaved before each element so the written file is indented by
      // nesting level.
      aNode.appendChild(createIndent(2));
      aNode.appendChild(e);
    }
    
    aNode.appendChild(createIndent(1));
    rootNode.appendChild(createIndent(0));

    // Returns the result of the write.
    return saveFileSafely(getConfigFilePath());
  }
}
