/*
 * Holds a user name that UserStore fills when reading the user map file.
 */
package com.velronia.config;

final class User
{
	  String name;
	  
	 
	  User(UserStore store)
	  { 
	  }
	}
