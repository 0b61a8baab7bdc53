package com.velronia.syncrify.client;

import java.util.List;

/**
 * Receives the figures of a block-by-block comparison of one client file with its server copy,
 * then builds the report.
 */
public interface BlockDiffListener {

	public void buildResults();

	public void displayError(String message);

	public List<Integer> getUnMatchingBlockList();

	public void milestoneAchived(int milestone);

	public void setBlockSize(int blockSize);

	public void setDeltaSize(long deltaSize);

	public void setLMDOnClient(long lmdOnClient);

	public void setLMDOnServer(long lmdOnServer);

	public void setSizeOnClient(long sizeOnClient);

	public void setSizeOnServer(long sizeOnServer);

	public void setTotalBlocks(int totalBlocks);

	public void updateStatus(String status);
}
