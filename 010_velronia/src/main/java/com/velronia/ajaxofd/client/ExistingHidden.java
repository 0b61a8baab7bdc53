/*
 * Wraps a hidden input that already exists in the page so its value can be read, as onModuleLoad
 * does for "showFiles".
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class ExistingHidden extends Hidden {
    public ExistingHidden(Element element) {
      super(element);
    }
    
    public void setExistingElement(Element element) {
      setElement(element);
    }
  }
