package b;

import v.v_2;

public interface ResultListener 
{

	public void onResult( v_2 vt );
}
