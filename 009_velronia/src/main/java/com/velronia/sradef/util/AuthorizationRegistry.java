package com.velronia.sradef.util;

import com.velronia.sradef.services.AuthorizationHandler;
import com.velronia.sradef.servlet.base.RequestWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for the authorization hooks into the servlet processing.
 * Those who intend to integrate their authorization mechanisms should 
 * implement their components and register them here. This way these 
 * components will be invoked during processing.
 *
 */
public final class AuthorizationRegistry {
	/**
	 * The static instance of this class
	 */
	private static AuthorizationRegistry instance = null;
	
	/**
	 * Sole private constructor
	 */
	private AuthorizationRegistry(){
		// nothing to do in here
	}
	
	/**
	 * Get an instance of this class
	 * @return an instance of this class
	 */
	public static AuthorizationRegistry getInstance(){
		if (instance == null){
			instance = new AuthorizationRegistry();
		}
		return instance;		
	}
	
	/**
	 * The one and only authorization handler for this application.
	 */
	private AuthorizationHandler handler = null;
	
	/**
	 * Handles an incoming request and decides if whether the caller is authorized or not.
	 * 
	 * @param inpWorker the worker that will process the request
	 * @param inpRequest the original request that came in
	 * @param inpResponse the original response that came in
	 * @return the handler's decision; false if there is no worker or no handler 
	 */
	public final boolean handle(RequestWorker inpWorker, HttpServletRequest inpRequest, 
			HttpServletResponse inpResponse){
		// A missing worker denies access before the handler is consulted.
		if (inpWorker == null){
			return false;
		}
		// With no handler registered, every request is refused, so a handler must be installed
		// through swapHandler before anyone is authorized.
		if (handler != null){
			return handler.authorize(inpWorker, inpRequest, inpResponse);
		}
		return false;
	}
	
	/**
	 * Swap out an authorization handler with a new handler.
	 * @param inpHandler the new handler that would replace the current one
	 * @return the old, removed handler. It could be null
	 */
	public final AuthorizationHandler swapHandler(AuthorizationHandler inpHandler){
		// The previous handler is returned so the caller can put it back; passing null removes it,
		// and handle then refuses everything.
		AuthorizationHandler temp = handler;
		handler = inpHandler;
		return temp;
	}
}
