/*
 * Handles an editor request that sends page HTML in the data parameter and returns it inside an
 * XML reply. When r2f is "true" and the user agent contains "firefox" or "msie", the code adds a
 * base href block for the current scheme and host before the page. It also inlines the editor CSS
 * in a style block after the page. For any other r2f value, those two marker-delimited blocks are
 * stripped again, and other browsers get the data back unchanged. The markers written here are the
 * ones stripCssBoundaries searches for, so the two must stay in step.
 */
package com.velronia.sradef.handler.css;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.EditorCSS;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

public final class CssHandler extends AbstractPageHandler
{
    /**
     * With a null or blank base URL, returns a link to the editorCss operation; otherwise reads
     * the CSS file for this request as UTF-8 and inlines it in a style element, both wrapped in
     * CSSBoundary2 markers.
     */
    private String buildCssBlock( String baseUrl )
    {
        if ( baseUrl == null || baseUrl.trim().length() == 0 )
            return "<!-- CSSBoundary2Start -->"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/app?operation=editorCss\" />\r\n"
                + "\r\n" + "<!-- CSSBoundary2End -->";
        
        String cssContent = "";
        EditorCSS css = new EditorCSS();
        File cssFile = css.getCssFileName( request );
        // A missing file or a read failure leaves the style element empty instead of failing the
        // request.
        if ( cssFile.exists() )
        {
            try
            {
                cssContent = GenericUtils.readFileUtf8( cssFile );
            }
            catch ( IOException e )
            {
                LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e );
                cssContent = "";
            }
        }
        cssContent = "<style>\r\n" + cssContent + "\r\n" + "</style>";
        cssContent = "<!-- CSSBoundary2Start -->" + cssContent + "\r\n"
            + " <!-- CSSBoundary2End -->";
        return cssContent;
    }

    @Override
    public final boolean handle()
    {
        // Adds or removes the base href and the editor CSS, depending on r2f
        String isR2F = request.getParameter( "r2f" );
        String pageData = request.getParameter( "data" );
        String siteName = request.getParameter( "siteName" );

        String answer;
        // If any of the three parameters is missing, an error text is sent inside the normal XML
        // reply, and the request still counts as handled.
        if ( siteName == null || isR2F == null || pageData == null )
        {
            sendResponse( "A required is missing." );
            return true;
        }

        if ( siteName.equalsIgnoreCase( "RootDir" ) )
            siteName = "";
        answer = buildAnswer( 
            pageData, 
            isR2F.equals( "true" ), 
            siteName, 
            request );
        sendResponse( answer );
        return true;
    }

    private String buildAnswer(
        String originalHtmlData,
        boolean useBaseHref,
        String siteName,
        HttpServletRequest request )
    {
        String html = originalHtmlData;

        // Only Firefox and IE get the page data changed
        boolean isBrowserFirefox = false;
        String browser = request.getHeader( "user-agent" );
        if ( browser != null )
        {
            browser = browser.toLowerCase();
            // Because the test is indexOf > 0, a name at the very start of the header does not
            // match.
            if ( browser.indexOf( "firefox" ) > 0
                || browser.indexOf( "msie" ) > 0  )
                isBrowserFirefox = true;
        }

        if ( isBrowserFirefox )
        {
            if ( useBaseHref )
            {
                // Any scheme starting with https, in any case, becomes https; every other scheme
                // becomes http.
                String protocol = this.request.getScheme().toLowerCase();
                if ( protocol.startsWith( "https" ) )
                    protocol = "https";
                else
                    protocol = "http";
                String baseUrl = protocol + "://" + this.request.getHeader( "host" );

                String base = ( baseUrl == null || baseUrl.trim().length() == 0 ) ? ""
                    : "<!-- CSSBoundaryStart -->\r\n" + "<base href=\"" + baseUrl
                        + "\" >\r\n" + " <!-- CSSBoundaryEnd -->";

                // Order is base block, original page, then CSS block.
                html = base + html + buildCssBlock( baseUrl );
                LoggingFW.log( LoggingFW.DEBUG, this, html );
            }
            else
            {
                html = CssHandler.stripCssBoundaries( html );
            }
        }
        return html;
    }

    /**
     * Removes the base href block and the editor CSS block from the page data.
     */
    public static String stripCssBoundaries( String originalHtml )
    {
        String html = originalHtml;
        String tag1Start = "<!-- CSSBoundaryStart -->";
        String tag1End = "<!-- CSSBoundaryEnd -->";
        // When a marker is absent, indexOf gives -1, so tag1EndPos becomes tag1End.length() - 1
        // and neither branch below runs.
        int tag1StartPos = html.indexOf( tag1Start );
        int tag1EndPos = html.indexOf( tag1End ) + tag1End.length();

        // The first branch handles a start marker at index 0 by dropping everything through the
        // end marker. The second cuts from the start marker through the end marker, so "X<!--
        // CSSBoundaryStart -->B<!-- CSSBoundaryEnd -->Y" becomes "XY".
        if ( tag1StartPos <= 0 && tag1EndPos > tag1End.length() )
            html = html.substring( tag1EndPos );
        else if ( tag1StartPos > 0 && tag1EndPos > tag1End.length() + 2 )
            html = html.substring( 0, tag1StartPos ) // before startPos
                + html.substring( tag1EndPos ); // after endPos

        // Applies the same removal to the CSS block, working on the result of the first pass; only
        // the first pair of each kind is removed.
        tag1Start = "<!-- CSSBoundary2Start -->";
        tag1End = "<!-- CSSBoundary2End -->";
        tag1StartPos = html.indexOf( tag1Start );
        tag1EndPos = html.indexOf( tag1End ) + tag1End.length();

        if ( tag1StartPos <= 0 && tag1EndPos > tag1End.length() )
            html = html.substring( tag1EndPos );
        else if ( tag1StartPos > 0 && tag1EndPos > tag1End.length() + 2 )
            html = html.substring( 0, tag1StartPos ) // before startPos
                + html.substring( tag1EndPos ); // after endPos

        return html;
    }

    private void sendResponse( String answer )
    {
        response.setContentType( "text/xml" );

        PrintWriter out;
        try
        {
            out = new PrintWriter( new OutputStreamWriter( response.getOutputStream(), "UTF-8" ) );
            LoggingFW.log( LoggingFW.DEBUG, this, "Sending " + answer );
            out.println( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
            out.println( "" );
            out.println( "<modifiedAnswer>" );
            // Replacing "]]>" ends the CDATA section and opens a new one, so "a]]>b" is sent as
            // "a]]" then ">b" and parses back to the same text.
            out.println( "<pageData><![CDATA[" + answer.replace( "]]>", "]]]]><![CDATA[>" ) + "]]></pageData>" );
            out.println( "</modifiedAnswer>" );
            out.flush();
        }
        catch ( IOException e )
        {
            // A write failure is only logged, and handle still returns true.
            LoggingFW.log( LoggingFW.ERROR, this, e.getMessage() );
        }
    }
}
