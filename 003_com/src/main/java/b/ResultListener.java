/*
 * Callback that receives the ProgressTask whose result is ready.
 */
package b;

import com.velronia.archive.ProgressTask;

public interface ResultListener 
{

	public void onResult( ProgressTask vt );
}
