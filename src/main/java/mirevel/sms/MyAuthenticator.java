package mirevel.sms;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Hands JavaMail the sender's login and password when a connection asks for them.
 */
public class MyAuthenticator extends Authenticator
{
	private String userName;
	private String password;
	
	public MyAuthenticator(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}
	
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(userName, password);
	}
}
