package com.velronia.sradef.services;

import com.velronia.sradef.servlet.base.RequestWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether the caller of a request is authorized; AuthorizationRegistry holds the one in use.
 */
public interface AuthorizationHandler {

	boolean authorize(RequestWorker worker, HttpServletRequest request, HttpServletResponse response);
}
