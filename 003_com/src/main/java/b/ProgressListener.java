package b;

public interface ProgressListener 
{
	public void updatePercentDone( int percent, int bytesTransferredInSession );

}
