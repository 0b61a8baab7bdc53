/*
 * Shows the server branding page and saves new branding settings. On st=save the branding fields
 * are read from the request. Brander writes them to its branding file and is then re-initialised,
 * and the request is forwarded to the ISP tools page. Any other request shows the intro page with
 * the branding folder path.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.bean.Brander;

public class SBrand extends SyncrifyHandler {

  
  @Override
protected void dealWithIt() {
  String st = request.getParameter( "st" );
  request.setAttribute( "breadcrumbs", "<a href='app'>Home</a> &raquo; <a href='app?operation=isp'>ISP Tools</a> &raquo; Server branding"  );

  if ( st != null && st.equals( "save" ) ) {
    String line1 = "";
    String line2 = "";
    String logoImage = "";
    // backgroundJar is never read from the request, so it is always saved as an empty string.
    String backgroundJar = "";
    String rightImage = "";
    
    String bType = request.getParameter( "bType" );

    // Textual branding. 
    if ( bType.equals("textual") ) {
      line1 = request.getParameter( "line1" );
      line2 = request.getParameter( "line2" );    
    } else {
      logoImage = request.getParameter("logoImage");
      rightImage = request.getParameter("rightImage");
    }

    boolean isFaqHidden = request.getParameter( "hideFaq" ) != null;

    String companyHome = request.getParameter("companyHome");
    String supportUrl = request.getParameter("supportUrl");
    String aboutUrl = request.getParameter("aboutUrl");
    String searchUrl = request.getParameter("searchUrl");
    String browserTitle = request.getParameter("browserTitle");

    
    Brander.getInstance().createBrandingFile( line1, line2, logoImage, backgroundJar, rightImage, companyHome, supportUrl, aboutUrl, searchUrl, browserTitle, isFaqHidden );
    // init runs only after the new file is written.
    Brander.getInstance().init( );
    // A save forwards to the ISP page rather than showing this form again.
    worker.forwardTo( "isp", request, response );
    return;
  } else {
    request.setAttribute( "brandingFolder", Brander.getInstance().getBrandingFolder().getAbsolutePath() );
    dispatchToJsp( "SBrandIntro.jsp" );
  }    
}

}
