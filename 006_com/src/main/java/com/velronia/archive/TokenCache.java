package com.velronia.archive;

import java.util.Hashtable;

public final class TokenCache {
  private static TokenCache instance = null;
  
  /**
   * Keyed by token string. Entries leave the table only through revoke.
   */
  private Hashtable tokens = new Hashtable(599);
  
  private TokenCache() {
  }
  
  /**
   * Returns the shared instance of this class
   */
  public static TokenCache getInstance() {
    if ( instance == null ) {
      instance = new TokenCache();
    }
    return instance;
  }

  
  
  /**
   * Issues a new token and caches it. 
   * 
   * @param userOrResource The target of the token; null yields 
   *                       an empty string. 
   * @param cacheIt Not used. 
   */
  public final String issueToken( String userOrResource, boolean cacheIt ) {
    if ( userOrResource == null ) {
      return "";
    }
    
    CacheEntry ce = new CacheEntry( this );
    ce.timestamp = System.currentTimeMillis();
    // The key is the issue time in milliseconds, a dash and a random number, so a time of
    // 123456789 gives for example "123456789-4821".
    String key = ce.timestamp + "-" + CommonUtils.randomInRange( 0, 100000 ); 
    
    tokens.put( key, ce );
    return key;
  }
  
  
  /**
   * Removes the specified token 
   * @param key the token to remove; null is ignored
   */
  public final void revoke( String key ) {
    if ( key == null ) {
      return;
    }
    
    tokens.remove( key );
  }
}
