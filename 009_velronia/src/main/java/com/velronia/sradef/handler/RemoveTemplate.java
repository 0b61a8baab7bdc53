package com.velronia.sradef.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.PageRenderer;

public class RemoveTemplate extends AddNewSite {

	/**
	 * @see com.velronia.sradef.handler.AddNewSite#setDisplayAttribute()
	 */
	protected void setDisplayAttribute(){
		request.setAttribute("displayDeleteLink", "yes");
	}
	
	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		
		String tname = request.getParameter("tname");
		String st = request.getParameter("st");
		
		if (tname == null || tname.trim().length() == 0){
			displayTemplates(null);
			return true;
		}

		if (st == null || st.trim().length() == 0){
			askQuestion("This will permanently delete the selected template. Are you sure?", StaticConfig.getInstance().getControllerPath() + "?operation=" + worker.getOperation() + "&st=ok2del&tname=" + tname, StaticConfig.getInstance().getControllerPath() + "?operation=" + worker.getOperation());
			return true;
		}

		if (st.equals("ok2del")){
			
			Template tmpl = null;
			
			// Locate and remove the template from the registry	
			// Without rights bit 0x200 only the user's own templates (folder name "<user>_...") can go.
			if ((tmpl = TemplateRegistry.getInstance().findTemplate(tname)) == null
					|| ((worker.getAccessLevel() & 0x200) == 0 && !tname.startsWith(worker.getUserName() + "_"))){
				displayError("Error", "Selected candidate not found in the system. Could not delete it.");
			}
			else{
				TemplateRegistry.getInstance().removeTemplate(tmpl);
				// Delete the template folder
				if (!GenericUtils.deleteRecursively(tmpl.getDirectory())){
					LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete " + tmpl.getDirectory().toString());
					displayInternalServerError();
				}
				else{
					PageRenderer.clearSiteSession(request);
					// With rights bit 0x200 all templates are listed, otherwise only the user's own.
					if ((worker.getAccessLevel() & 0x200) > 0)
						displayTemplates(null);
					else
						displayTemplates(worker.getUserName());
				}
			}

		} // st.equals("ok2del")
		
		return true;
		
	} // handle()
	
}
