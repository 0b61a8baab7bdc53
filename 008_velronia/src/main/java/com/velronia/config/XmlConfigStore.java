package com.velronia.config;

import com.velronia.logging.ActivityLog;
import com.velronia.xml.XmlConfigReader;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes AppConfig.xml in the data directory's config folder.
 */
public final class XmlConfigStore extends XmlConfigReader
{
	  private static String configFilePath()
	  {
	    return new StringBuilder().append(StaticConfig.getInstance().getDataDirectory()).append("AppConfig.xml").toString();
	  }
 

	  public XmlConfigStore() {}
	  
	  public final boolean load(ConfigManager configManager)
	  {
	    if (!new File(configFilePath()).exists())
	    {
	      return false;
	    }
	    // A missing or unparsable file returns false, which makes ConfigManager regenerate
	    // defaults.
	    if (!loadFromPath(configFilePath()))
	    {
	      return false;
	    }
	    
	    try
	    {

	      Node localNode1 = findDocElement("parameters", 2);
	      
	      NodeList localNodeList = localNode1.getChildNodes();
	      
	      for (int i = 0; i < localNodeList.getLength(); i++)
	      {
	        Node localNode2;
	        // Only element nodes are considered; text and whitespace between them are skipped.
	        if ((localNode2 = localNodeList.item(i)).getNodeType() == 1)
	        { Element localElement;
	          // Entries missing name, value or type are logged and skipped rather than failing the
	          // load.
	          if (((localElement = (Element)localNode2).hasAttribute("name")) && (localElement.hasAttribute("value")) && (localElement.hasAttribute("type")))
	          {
	            ConfigParameter localConfigParameter;
	            (localConfigParameter = new ConfigParameter()).setName(localElement.getAttribute("name"));
	            localConfigParameter.setValue(localElement.getAttribute("value"));
	            

	            try
	            {
	              localConfigParameter.setType(Short.parseShort(localElement.getAttribute("type")));
	            }
	            catch (NumberFormatException localNumberFormatException) {
	              ActivityLog.log(30000, this, new StringBuilder().append("Invalid type specified for ").append(localConfigParameter.getName()).append(" parameter").toString());
	              // An unparsable type becomes 1; an out-of-range number reaches addParameter and
	              // aborts the whole load via the catch.
	              localConfigParameter.setType((short)1);
	            }
	            
	            // Goes through addParameter, so a name already present keeps its first value.
	            configManager.addParameter(localConfigParameter.getName(), localConfigParameter.getValue(), localConfigParameter.getType());
	          }
	          else
	          {
	            ActivityLog.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
	          } }
	      }
	      return true;
	    } catch (Exception localException) {
	      ActivityLog.log(40000, this, localException.getMessage());
	    }
	    return false;
	  }
	  
	  public final boolean save(ConfigManager configManager)
	  {    ActivityLog.log(10000, this, new StringBuilder().append("About to a save profile. File name is ").append(configFilePath()).toString());
	    // Rebuilds the whole document from memory, replacing whatever the file held.
	    document = createEmptyDocument();
	    Node localNode1 = document.createElement("Configuration");
	    document.appendChild(localNode1);
	    Node localNode2 = document.createElement("parameters");
	    // Indent nodes only format the output; they are skipped on load as non-elements.
	    localNode1.appendChild(createIndent(1));
	    localNode1.appendChild(localNode2);
	    

	    for (Iterator localIterator = configManager.getParameters().values().iterator(); localIterator.hasNext();)
	    { ConfigParameter localConfigParameter = (ConfigParameter)localIterator.next();
	      Element localElement;
	      (localElement = document.createElement("parameter")).setAttribute("name", localConfigParameter.getName());
	      localElement.setAttribute("value", localConfigParameter.getValue());
	      localElement.setAttribute("type", new StringBuilder().append(localConfigParameter.getType()).toString());
	      

	      localNode2.appendChild(createIndent(2));
	      localNode2.appendChild(localElement); }
	    localNode2.appendChild(createIndent(1));
	    localNode1.appendChild(createIndent(0));
	    
	    return saveWithBackup(configFilePath());
	  }
	}
