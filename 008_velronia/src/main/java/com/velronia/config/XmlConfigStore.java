/*
 * Moves ConfigManager's parameters between the manager and AppConfig.xml in the data directory.
 * load reads each parameter element under parameters and hands it to ConfigManager.addParameter,
 * so names already present keep their value. save rebuilds the whole document from the manager's
 * table and writes it with saveWithBackup. The file path is computed on each call from
 * StaticConfig's data directory.
 */
package com.velronia.config;

import com.velronia.logging.ActivityLog;
import com.velronia.xml.XmlConfigReader;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlConfigStore extends XmlConfigReader
{
	  private static String configFilePath()
	  {
	    return new StringBuilder().append(StaticConfig.getInstance().getDataDirectory()).append("AppConfig.xml").toString();
	  }
 

	  public XmlConfigStore() {}
	  
	  public final boolean load(ConfigManager configManager)
	  {
	    // A missing file returns false before any parsing. ConfigManager's constructor answers
	    // that by saving and loading again.
	    if (!new File(configFilePath()).exists())
	    {
	      return false;
	    }
	    if (!loadFromPath(configFilePath()))
	    {
	      return false;
	    }
	    
	    try
	    {

	      Node listNode = findDocElement("parameters", 2);
	      
	      NodeList childNodes = listNode.getChildNodes();
	      
	      for (int i = 0; i < childNodes.getLength(); i++)
	      {
	        Node node;
	        if ((node = childNodes.item(i)).getNodeType() == Node.ELEMENT_NODE)
	        { Element element;
	          // Each element needs name, value and type attributes. An incomplete one is logged
	          // and skipped without ending the scan.
	          if (((element = (Element)node).hasAttribute("name")) && (element.hasAttribute("value")) && (element.hasAttribute("type")))
	          {
	            ConfigParameter param;
	            (param = new ConfigParameter()).setName(element.getAttribute("name"));
	            param.setValue(element.getAttribute("value"));
	            

	            try
	            {
	              // A type that is not a short, such as abc, is logged and falls back to 1. A
	              // numeric type outside 1 to 4 makes addParameter throw, and the outer catch logs
	              // that and returns false.
	              param.setType(Short.parseShort(element.getAttribute("type")));
	            }
	            catch (NumberFormatException e) {
	              ActivityLog.log(ActivityLog.WARN, this, new StringBuilder().append("Invalid type specified for ").append(param.getName()).append(" parameter").toString());
	              param.setType((short)1);
	            }
	            
	            // addParameter returns false for a name already loaded, so when the file lists a
	            // name twice, the first entry wins.
	            configManager.addParameter(param.getName(), param.getValue(), param.getType());
	          }
	          else
	          {
	            ActivityLog.log(ActivityLog.WARN, this, "Incomplete parameter node found in XML. Will skip it");
	          } }
	      }
	      return true;
	    } catch (Exception e) {
	      ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
	    }
	    return false;
	  }
	  
	  public final boolean save(ConfigManager configManager)
	  {    ActivityLog.log(ActivityLog.DEBUG, this, new StringBuilder().append("About to a save profile. File name is ").append(configFilePath()).toString());
	    // Replaces any previously loaded document, so save needs no prior load.
	    document = createEmptyDocument();
	    Node rootNode = document.createElement("Configuration");
	    document.appendChild(rootNode);
	    Node parametersNode = document.createElement("parameters");
	    rootNode.appendChild(createIndent(1));
	    rootNode.appendChild(parametersNode);
	    

	    // Parameters are written in the Hashtable's iteration order, not insertion order, so the
	    // file's order can differ from the last read.
	    for (Iterator it = configManager.getParameters().values().iterator(); it.hasNext();)
	    { ConfigParameter param = (ConfigParameter)it.next();
	      Element element;
	      (element = document.createElement("parameter")).setAttribute("name", param.getName());
	      element.setAttribute("value", param.getValue());
	      element.setAttribute("type", new StringBuilder().append(param.getType()).toString());
	      

	      // Indent nodes before each parameter and before each closing tag lay the file out by
	      // nesting depth 1 and 2.
	      parametersNode.appendChild(createIndent(2));
	      parametersNode.appendChild(element); }
	    parametersNode.appendChild(createIndent(1));
	    rootNode.appendChild(createIndent(0));
	    
	    return saveWithBackup(configFilePath());
	  }
	}
