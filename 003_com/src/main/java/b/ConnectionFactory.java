package b;

import java.net.Socket;

public interface ConnectionFactory {
	
    public d_2 create( Socket s );

}
