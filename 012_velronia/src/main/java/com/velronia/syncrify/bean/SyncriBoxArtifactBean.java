package com.velronia.syncrify.bean;

import com.velronia.commons.util.FormatUtil;
import com.velronia.syncrify.cache.ArtifactRecord;

/**
 * The artifact bean is different than ArtifactRecord because it has one related property: userId. This is suitable to 
 * display the artifact on JSP screen. 
 */
public class SyncriBoxArtifactBean extends ArtifactRecord implements Comparable<SyncriBoxArtifactBean> {
	/**
	 * Orders by userId and then clientId, joined with "_". Ids that contain "_" can therefore sort
	 * out of their natural order.
	 */
	private String userId;

	public SyncriBoxArtifactBean( ArtifactRecord rec, String userId ) {
		serverPath = rec.getServerPath();
		deeperFolderName= rec.getDeeperFolderName();
		id 				= rec.getId();
		lastUpdate 		= rec.getLastUpdate();
		clientId 		= rec.getClientId();
		this.userId		= userId;
	}
	
	public String getLastUpdateAsString() {
		return FormatUtil.formatDateTime( lastUpdate );
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	@Override
	public int compareTo( SyncriBoxArtifactBean bean ) {
		return ( this.userId + "_" + this.clientId).compareTo( bean.userId + "_" + bean.clientId );
	}
}
