package app.error;

public final class AppException extends Exception {

	protected Throwable			cause;

	//	_______________________________________________________________________________  public AppException( String message)
	public AppException( String message) {
		super(message);
	}//END: public AppException( String message)

	//	_______________________________________________________________________________  public AppException(Throwable cause)
	public AppException(Throwable cause) {
		this.cause = cause;
		initCause(cause);
	}
	
	@Override
	public final String getMessage() {
		String s = super.getMessage();
		if (s==null && cause!=null) {
			s = cause.getMessage();
		}
		return s;
	}

}//END: public final class AppException extends Exception
