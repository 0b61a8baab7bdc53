package com.velronia.sradef.upload;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.ItemRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds what the site creation steps gather (kept in the session as "newSiteDataHolder"): the
 * site, its owner's login, the chosen template and the values of the template's variables.
 */
public class NewSiteData implements Serializable {

	private String siteName;
	private String email;
	private String password;
	private String siteCategory;
	private String templateName;
	private String currentTemplate;
	private String siteDirectory;
	private String profileDirectory;
	private String description;
	private List<ItemRecord> variables = new ArrayList<ItemRecord>();

	public String getSiteName() { return siteName; }
	public void setSiteName(String siteName) { this.siteName = siteName; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	public String getSiteCategory() { return siteCategory; }
	public void setSiteCategory(String siteCategory) { this.siteCategory = siteCategory; }

	public String getTemplateName() { return templateName; }
	public void setTemplateName(String templateName) { this.templateName = templateName; }

	public String getCurrentTemplate() { return currentTemplate; }
	public void setCurrentTemplate(String currentTemplate) { this.currentTemplate = currentTemplate; }

	public String getSiteDirectory() { return siteDirectory; }
	public void setSiteDirectory(String siteDirectory) { this.siteDirectory = siteDirectory; }

	public String getProfileDirectory() { return profileDirectory; }
	public void setProfileDirectory(String profileDirectory) { this.profileDirectory = profileDirectory; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public List<ItemRecord> getVariables() { return variables; }
	public void setVariables(List<ItemRecord> variables) { this.variables = variables; }

	/**
	 * Counts the variables of the given type (Text, Anchor or Image).
	 */
	public int countType(String type) {
		int count = 0;
		if (variables != null) {
			for (ItemRecord v : variables) {
				if (type.equals(v.getType())) count++;
			}
		}
		return count;
	}

	/**
	 * Returns the variable of the given name, or null.
	 */
	public ItemRecord findVariable(String name) {
		if (variables != null) {
			for (ItemRecord v : variables) {
				if (name.equals(v.getName())) return v;
			}
		}
		return null;
	}

	/**
	 * The new site answers at its default domain, www.SITENAME.com.
	 */
	public String getPublicUrl(HttpServletRequest request) {
		return request.getScheme() + "://www." + siteName + ".com/";
	}

	public String getAdminUrl(HttpServletRequest request) {
		return request.getScheme() + "://www." + siteName + ".com" + StaticConfig.getInstance().getControllerPath();
	}
}
