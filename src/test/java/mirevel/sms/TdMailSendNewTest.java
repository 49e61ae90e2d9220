/*
 * Tests the mail sender TdMailSendNew by sending through a real GreenMail SMTP server that is
 * loaded apart from the test's own classes and reached only by reflection. startServer must run
 * before any test, and stopServer after them all. Before each test, settings empties the mailboxes
 * and sets the sender settings as system properties. Each test then calls the sender and checks
 * its result code: 0 for sent, 1 for not sent, -1 for failed. received() reads the mails back so
 * their recipients and HTML text can be checked.
 */
package mirevel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sends each mail through a real SMTP server, GreenMail on 127.0.0.1 port 25, the port the code
 * connects to.
 */
public class TdMailSendNewTest
{
	/**
	 * GreenMail reads each mail it takes in through JavaMail's default session, which
	 * TdMailSendNew holds with its own authenticator, and JavaMail refuses that session to a
	 * caller without one. So the server runs on a copy of JavaMail of its own, in this loader.
	 */
	private static ClassLoader serverLoader;
	/**
	 * Typed as Object because GreenMail's class comes from serverLoader, not from this class's
	 * loader, so every call on it goes through call().
	 */
	private static Object greenMail;
	
	/**
	 * Gives the jar or directory a class was loaded from, so the server loader can be built on the
	 * same libraries this test uses.
	 */
	private static URL jarOf(Class<?> type)
	{
		return type.getProtectionDomain().getCodeSource().getLocation();
	}
	
	/**
	 * Matches on name and argument count only, and invokes the first public method that fits;
	 * argument types are not compared.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				return method.invoke(target, args);
		throw new NoSuchMethodException(name);
	}
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		// The parent is the platform loader, so the application class path is hidden and
		// GreenMail, JavaMail, activation and SLF4J come only from these four locations.
		serverLoader = new URLClassLoader(new URL[] { jarOf(GreenMail.class), jarOf(Session.class), jarOf(DataHandler.class), jarOf(LoggerFactory.class) }, ClassLoader.getPlatformClassLoader());
		Class<?> setup = serverLoader.loadClass(ServerSetup.class.getName());
		// The constructor takes a ServerSetup array. The array is built from the loader's own
		// ServerSetup class so that getConstructor(setups.getClass()) finds it.
		Object setups = Array.newInstance(setup, 1);
		Array.set(setups, 0, setup.getConstructor(int.class, String.class, String.class).newInstance(25, "127.0.0.1", "smtp"));
		greenMail = serverLoader.loadClass(GreenMail.class.getName()).getConstructor(setups.getClass()).newInstance(setups);
		call(greenMail, "start");
		// Registers the account with the same address, login and password that settings puts in
		// G_EMFROM, G_EMUSER and G_EMPWD.
		call(greenMail, "setUser", "sender@localhost", "sender", "secret");
	}
	
	@AfterClass
	public static void stopServer() throws Exception
	{
		call(greenMail, "stop");
	}
	
	@Before
	public void settings() throws Exception
	{
		// Emptying the mailboxes before each test makes received() hold only that test's mails, so
		// counts start from zero.
		call(greenMail, "purgeEmailFromAllMailboxes");
		System.setProperty("G_EMFROM", "sender@localhost");
		System.setProperty("G_EMUSER", "sender");
		System.setProperty("G_EMPWD", "secret");
		System.setProperty("G_EMSMTP", "localhost");
		System.setProperty("G_EMUSERNAME", "样例商城");
		System.setProperty("G_EMCOMPNAME", "样例公司");
		System.setProperty("G_EMCOMPPAYNAME", "样例支付");
		System.setProperty("G_EMCOMPHTTP", "//shop.example");
	}
	
	/**
	 * Each mail that the server holds, read back through this side's JavaMail.
	 */
	private static MimeMessage[] received() throws Exception
	{
		Object[] held = (Object[]) call(greenMail, "getReceivedMessages");
		// The held mails are MimeMessages of the server's JavaMail, so writeTo must be looked up
		// on that loader's Part; a cast to this side's Part would fail.
		Method writeTo = serverLoader.loadClass("javax.mail.Part").getMethod("writeTo", OutputStream.class);
		MimeMessage[] messages = new MimeMessage[held.length];
		for (int i = 0; i < held.length; i++)
		{
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			writeTo.invoke(held[i], raw);
			// Parses the raw bytes with a fresh session from getInstance rather than the default
			// session, so no authenticator is involved.
			messages[i] = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
		}
		return messages;
	}
	
	private static String page(MimeMessage message) throws Exception
	{
		// Takes the first body part's content as a String; the tests expect the HTML page there.
		return (String) ((Multipart) message.getContent()).getBodyPart(0).getContent();
	}
	
	/**
	 * What the call prints on standard output.
	 */
	private static String printedBy(Runnable call) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Decodes as UTF-8 on both ends, so the Chinese result text compares exactly.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			call.run();
		}
		finally
		{
			// Restored in finally, so a failed assertion inside the call still leaves System.out
			// as it was.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}
	
	@Test
	public void sendsTheCodeMail() throws Exception
	{
		assertEquals(0, TdMailSendNew.TdMailSendNew("buyer@localhost", "校验码", "123456", "//res.example", null, null));
		MimeMessage[] received = received();
		assertEquals(1, received.length);
		assertEquals("buyer@localhost", received[0].getAllRecipients()[0].toString());
		assertTrue(page(received[0]).contains("此次您的校验码 <span style='color:#ff6600;'>123456</span>"));
	}
	
	@Test
	public void merchantNoticeShowsTheThreeFieldsOrFailsWithFewer() throws Exception
	{
		assertEquals(0, TdMailSendNew.TdMailSendNew("shop@localhost", "开户", "-", "//res.example", "mer", "M001:shop01:pw0001"));
		String page = page(received()[0]);
		assertTrue(page.contains("商户ID号是 <span style='color:#ff6600;'>M001</span> ，账户名为 <span style='color:#ff6600;'>shop01</span> ，密码为默认 <span style='color:#ff6600;'>pw0001</span>"));
		assertTrue(page.contains("样例支付管理员为您的商户开户时"));
		call(greenMail, "purgeEmailFromAllMailboxes");
		// With two colon-separated fields instead of the three a merchant notice needs, the result
		// is -1 and nothing reaches the server.
		assertEquals(-1, TdMailSendNew.TdMailSendNew("shop@localhost", "开户", "-", "//res.example", "mer", "M001:shop01"));
		assertEquals(0, received().length);
	}
	
	@Test
	public void enterpriseNoticeShowsTheTwoFields() throws Exception
	{
		assertEquals(0, TdMailSendNew.TdMailSendNew("firm@localhost", "开户", "-", "//res.example", "bus", "E001:firm01"));
		assertTrue(page(received()[0]).contains("企业ID号是 <span style='color:#ff6600;'>E001</span> ，账户名为 <span style='color:#ff6600;'>firm01</span>"));
	}
	
	@Test
	public void addressCheckShowsTheAccountWholeAndTheLink() throws Exception
	{
		System.setProperty("G_VALURL", "//shop.example/check?u=1");
		assertEquals(0, TdMailSendNew.TdMailSendNew("user@localhost", "邮箱验证", "-", "//res.example", "usr", "acct:01"));
		String page = page(received()[0]);
		assertTrue(page.contains("账号<span style=\"color:#ff7800\">acct:01</span>"));
		assertTrue(page.contains("<a href=\"//shop.example/check?u=1\""));
	}
	
	@Test
	public void anEmptyPasswordSendsNothingAndAWrongOneFails() throws Exception
	{
		// An empty password gives 1 and sends nothing; a wrong one gives -1 because the server
		// refuses the login.
		System.setProperty("G_EMPWD", "");
		assertEquals(1, TdMailSendNew.TdMailSendNew("buyer@localhost", "校验码", "123456", "//res.example", null, null));
		assertEquals(0, received().length);
		System.setProperty("G_EMPWD", "wrong");
		assertEquals(-1, TdMailSendNew.TdMailSendNew("buyer@localhost", "校验码", "123456", "//res.example", null, null));
	}
	
	@Test
	public void anApostropheInTheRecipientIsEscaped() throws Exception
	{
		assertEquals(0, TdMailSendNew.TdMailSendNew("o'neil@localhost", "校验码", "123456", "//res.example", null, null));
		// The apostrophe in the address appears in the page as &#39;.
		assertTrue(page(received()[0]).contains("<span style='color:#ff6600;'>o&#39;neil@localhost</span>"));
	}
	
	@Test
	public void sendsTheValidationMail() throws Exception
	{
		String printed = printedBy(() -> assertEquals(0, TdMailSendNew.TdRegMailSendNew("sender@localhost", "secret", "localhost", "user@localhost", "邮箱验证", "//res.example", "Li Si", "6222001", "//shop.example/check?a=1&b=2", "0")));
		// Only the result is printed: no SMTP exchange, which would show the validation link.
		assertEquals("支付账户验证邮件发送成功!", printed.trim());
		MimeMessage[] received = received();
		assertEquals(1, received.length);
		assertEquals("user@localhost", received[0].getAllRecipients()[0].toString());
		assertEquals("sender@localhost", received[0].getFrom()[0].toString());
		assertEquals("邮箱验证", received[0].getSubject());
		String page = page(received[0]);
		assertTrue(page.contains("亲爱的Li Si，"));
		assertTrue(page.contains("<span style=\"color:#ff7800\">6222001</span>"));
		// The & in the link appears in the page as &amp;, as HTML requires.
		assertTrue(page.contains("<a href=\"//shop.example/check?a=1&amp;b=2\""));
		assertTrue(page.contains("此邮件由样例公司支付系统发出"));
	}
	
	@Test
	public void validationMailWithAnEmptyArgumentIsNotSent() throws Exception
	{
		assertEquals(1, TdMailSendNew.TdRegMailSendNew("sender@localhost", "secret", "localhost", "user@localhost", "邮箱验证", "//res.example", "Li Si", "", "//shop.example/check", "0"));
		assertEquals(0, received().length);
	}
	
	@Test
	public void mainReportsItsSampleSend() throws Exception
	{
		// smtp.mail.example, the server of the sample sender, does not resolve.
		assertTrue(printedBy(() -> TdMailSendNew.main(new String[0])).contains("支付账户验证邮件发送失败!"));
	}
}
