package exceptions;

/**
 * One entry of a ServiceExceptionReport: an error text with its code.
 */
public class ServiceExceptionReport
{
	private String error = "";
	private String code = "";

	public ServiceExceptionReport(String error, String code)
	{
		this.error = error;
		this.code = code;
	}

	/**
	 * @return the ServiceException element, to be wrapped in a ServiceExceptionReport element
	 */
	public StringBuffer ExceptionToXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<ServiceException code=\"" + code + "\">");
		sb.append(error);
		sb.append("</ServiceException>");
		return sb;
	}
}
