/*
 * Sends one HTML email through JavaMail over authenticated SMTP and reports the outcome as an int
 * code. TdMailSendNew takes the sender account, SMTP host and company texts from the Etf context
 * and picks the body text from EmerchantOper. TdRegMailSendNew takes the sender and password as
 * arguments and always sends the same account-verification body. Both methods follow the same
 * order: check required values, derive an SMTP host from the sender's domain when none is given,
 * build a message with a single HTML part, call saveChanges, then connect a transport, send, and
 * close it in a finally block. The shared escapeHtml helper is applied to most caller values
 * before they go into the markup.
 */
package mirevel.sms;

import java.util.Date;
import java.util.Properties;

import javax.inject.Named;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import mirevel.annotations.Optional;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

/**
 * The class has no instance state; the constants are its only fields. Each call builds its own
 * Properties, message and transport.
 */
public class TdMailSendNew
{
	/**
	 * These are the keys passed to Etf.getChildValue to read the sender account, SMTP host,
	 * company texts and verification link for TdMailSendNew. TdRegMailSendNew reads only the two
	 * company-name keys.
	 */
	private static final String G_EMFROM = "G_EMFROM";
	private static final String G_EMUSERNAME = "G_EMUSERNAME";
	private static final String G_EMUSER = "G_EMUSER";
	private static final String G_EMPWD = "G_EMPWD";
	private static final String G_EMSMTP = "G_EMSMTP";
	private static final String G_EMCOMPNAME = "G_EMCOMPNAME";
	private static final String G_EMCOMPPAYNAME = "G_EMCOMPPAYNAME";
	private static final String G_EMCOMPHTTP = "G_EMCOMPHTTP";
	private static final String G_VALURL = "G_VALURL";
	
	/**
	 * The commons-lang 2 escapeHtml escapes &, <, > and double quotes but leaves the apostrophe
	 * alone. The first template quotes its attributes with single quotes, so an unreplaced
	 * apostrophe in a value could close the attribute early. A null input returns null, and string
	 * concatenation then writes the text "null".
	 */
	private static String escapeHtml(String s)
	{
		String e = StringEscapeUtils.escapeHtml(s);
		// Turns the apostrophe into a numeric reference after escaping, so the "&" of "&#39;" is
		// not escaped a second time. For example, O'Neil becomes O&#39;Neil.
		return e == null ? null : e.replace("'", "&#39;");
	}
	
	/**
	 * Returns 0 when the message was handed to the SMTP server. Returns 1 when a required value is
	 * empty, without logging which one. Returns -1 when building, connecting or sending throws;
	 * that exception is only logged at info level. EmerchantOper and EmerchantId may be absent. A
	 * null EmerchantOper takes the verification-code branch.
	 */
	@Named("TdMailSendNew")
	public static int TdMailSendNew(
		@Named("EmTo") String EmTo,
		@Named("EmTitle") String EmTitle,
		@Named("EmText") String EmText,
		@Named("EmResAddr") String EmResAddr,
		@Optional@Named("EmerchantOper") String EmerchantOper,
		@Optional@Named("EmerchantId") String EmerchantId)
	{
		
		// All sender settings come from the Etf context, not from the arguments. Only EmFrom,
		// EmUser and EmPwd are checked below. The SMTP host, display name, company names, home
		// link and verification URL may come back empty and are still used as they are.
		String EmFrom	= Etf.getChildValue(G_EMFROM);
		String EmUser	= Etf.getChildValue(G_EMUSER);
		String EmPwd	= Etf.getChildValue(G_EMPWD);
		String EmSmtp	= Etf.getChildValue(G_EMSMTP);
		String EmUserName = Etf.getChildValue(G_EMUSERNAME);
		String EmCompName = Etf.getChildValue(G_EMCOMPNAME);
		String EmCompPayName = Etf.getChildValue(G_EMCOMPPAYNAME);
		String EmCompHttp = Etf.getChildValue(G_EMCOMPHTTP);
		String ValUrl 	= Etf.getChildValue(G_VALURL);
		// 空格
	     String spaces = "&nbsp;&nbsp;&nbsp;"+"&nbsp;&nbsp;&nbsp;"+"&nbsp;&nbsp;&nbsp;";
        
		// The checks run in order, and the first empty value returns 1. StringUtils.isEmpty treats
		// null and "" alike but accepts whitespace, so a value of " " passes.
		if (StringUtils.isEmpty(EmFrom))
			return 1;
		if (StringUtils.isEmpty(EmUser))
			return 1;
		if (StringUtils.isEmpty(EmPwd))
			return 1;
		if (StringUtils.isEmpty(EmTo))
			return 1;
		if (StringUtils.isEmpty(EmTitle))
			return 1;
		if (StringUtils.isEmpty(EmText))
			return 1;
		
		Properties props = new Properties(); 
		
		if(StringUtils.isEmpty(EmSmtp)){
	        EmSmtp = "smtp." + EmFrom.substring(EmFrom.indexOf("@")+1);
        	
        }
        props.put("mail.smtp.host", EmSmtp); 
        props.put("mail.smtp.auth", "true"); 
        // The authenticator is built from the sender address and password. The connect call below
        // passes EmUser and EmPwd explicitly, so the login name used there can differ from the
        // sender address.
        MyAuthenticator myauth = new MyAuthenticator(EmFrom, EmPwd);
        // Session.getDefaultInstance returns one session shared by the whole JVM. The properties
        // and authenticator given on its first creation stay with it. The explicit host in the
        // connect call below is what picks the server on each send.
        Session sendMailSession = Session.getDefaultInstance(props,myauth); 
        Message newMessage = new MimeMessage(sendMailSession);
        try
        {
        	// encodeText turns a non-ASCII display name into an encoded word, so it survives in
        	// the From header. An unset name gives a From of the address alone.
        	String sNick = MimeUtility.encodeText(StringUtils.defaultString(EmUserName));
        	newMessage.setFrom(new InternetAddress (sNick+" <"+EmFrom+">"));
			// InternetAddress parses the recipient strictly here, so a malformed EmTo throws
			// AddressException. That is caught below and returns -1.
			newMessage.setRecipient(Message.RecipientType.TO,new InternetAddress(EmTo));
			newMessage.setSubject(EmTitle);
			newMessage.setSentDate(new Date());
			
			// The multipart holds just one HTML body part. There is no plain-text alternative and
			// no attachments.
			Multipart mp = new MimeMultipart();
	        MimeBodyPart mbp= new MimeBodyPart();
	        StringBuffer sb=new StringBuffer();
	        
	        // Attribute values in this template are single-quoted. This is why escapeHtml also
	        // encodes apostrophes.
	        sb.append("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>");
	        sb.append("<html xmlns='http://www.w3.org/1999/xhtml'>");
	        sb.append("<head>");
	        sb.append("    <meta charset='UTF-8'>");
	        sb.append("    <title>"+EmCompPayName+"邮件</title>");
	        sb.append("</head>");
	        sb.append("<body>");
	        sb.append("<table  align='center' width='620px' border='0' cellpadding='0' cellspacing='0' style='margin:10px auto;background-color:#f1f1f1; align:left; font-family:\"微软雅黑\";'>");
	        sb.append("<tr>");
	        sb.append("<td style='padding:20px 40px; width:540px;background-color:#f1f1f1;'><a href='"+EmCompHttp+"' style='float:left; width:102px; height:50px;'><img src='"+escapeHtml(EmResAddr)+"/img/e-logo.png' width='102px' height='50px' title='"+EmCompPayName+"' alt='"+EmCompPayName+"' style='border:none;' /></a><span style='font-size:12px; color:#4d4d4d;float:left; padding-top:30px; padding-left:10px;'>微笑生活&nbsp;&nbsp;微笑支付</span></td>");
	        sb.append("</tr>                                                                                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("<tr>                                                                                                                                                                                                                                                                                                                                                                                   ");
	        sb.append("<td style='padding:0 40px; width:540px;background-color:#f1f1f1;'>                                                                                                                                                                                                                                                                                                                     ");
	        sb.append("	<div style='background-color:#fff;'>                                                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("		<table width='100%' border='0' cellpadding='0' cellspacing='0'>                                                                                                                                                                                                                                                                                                                   ");
	        sb.append("			<tr>                                                                                                                                                                                                                                                                                                                                                                          ");
	        // The greeting shows the recipient's address as the name, since this method has no
	        // user-name argument.
	        sb.append("				<td width='90%' style='font-size:14px; color:#4d4d4d; padding:0 0 0 20px; background-color:#fff;'><p style='padding-top:25px;margin:0;'>亲爱的 <span style='color:#ff6600;'>"+escapeHtml(EmTo)+"</span>：</p></td>                                                                                                                                                                                        ");
	        sb.append("				<td style='background-color:#fff; padding:0 20px 0 0;'><img alt='' title='' src='"+escapeHtml(EmResAddr)+"/img/flag.png' width='39px' height='59px' style='margin-top:-4px;' /></td>                                                                                                                                                                                                                                                               ");
	        sb.append("			</tr>                                                                                                                                                                                                                                                                                                                                                                         ");
	        sb.append("			<tr>                                                                                                                                                                                                                                                                                                                                                                          ");
	        // For "mer", EmerchantId must hold three colon-separated fields: ID, account name and
	        // default password. For example, "M001:shop01:123456" shows M001, shop01 and 123456.
	        // Fewer fields, or a null EmerchantId, throws inside the try block and the method
	        // returns -1.
	        if("mer".equals(EmerchantOper)){
		        sb.append("				<td colspan='2' style='font-size:14px; color:#4d4d4d; padding:20px; background-color:#fff; line-height:1.5;'>欢迎加入"+EmCompPayName+"！您的商户ID号是 <span style='color:#ff6600;'>"+escapeHtml(EmerchantId.split(":")[0])+"</span> ，账户名为 <span style='color:#ff6600;'>"+escapeHtml(EmerchantId.split(":")[1])+"</span> ，密码为默认 <span style='color:#ff6600;'>"+escapeHtml(EmerchantId.split(":")[2])+"</span> 。【"+EmCompName+"】。</td>                                                                                                                                                                      ");
	        }else if("bus".equals(EmerchantOper)){
	        	// For "bus", only the first two colon-separated fields are read: enterprise ID and
	        	// account name. Any further fields are ignored.
	        	sb.append("				<td colspan='2' style='font-size:14px; color:#4d4d4d; padding:20px; background-color:#fff; line-height:1.5;'>欢迎加入"+EmCompPayName+"！您的企业ID号是 <span style='color:#ff6600;'>"+escapeHtml(EmerchantId.split(":")[0])+"</span> ，账户名为 <span style='color:#ff6600;'>"+escapeHtml(EmerchantId.split(":")[1])+"</span>。【"+EmCompName+"】。</td>                                                                                                                                                                      ");
	        }else if("usr".equals(EmerchantOper)){
	        	// For "usr", EmerchantId is shown whole as the account, and the link points to
	        	// ValUrl from the context. This branch closes its own row and appends a second row
	        	// holding the link. The shared closing tags after the if chain then follow that
	        	// second row.
	        	sb.append("				<td colspan='2' style='font-size:14px; color:#4d4d4d; padding:20px; background-color:#fff; line-height:1.5;'>您的"+EmCompPayName+"账号<span style=\"color:#ff7800\">"+escapeHtml(EmerchantId)+"</span> 正在申请邮箱验证，请点击以下链接来验证您的注册邮箱的真实性。<br />"+ spaces +"&nbsp;&nbsp;&nbsp;</td><td height=\"30\">&nbsp;</td></tr>");
	        	sb.append("<tr><td height=\"50\" style=\"font-size: 12px;\">" + spaces + "&nbsp;&nbsp;&nbsp;<a href=\""+ValUrl+"\" style=\"color:#00357c; text-decoration:underline\">点击这里</a>，<span style=\"color:#00357c\">立即验证此邮箱</span>。（本链接有效期为24小时，且点击一次后失效）</td><td height=\"30\">&nbsp;</td></tr>                                                                                                                                                                      ");
	        }else{
	        	// This is the only branch that places EmText in the body, as a code said to be
	        	// valid for 15 minutes. In the other branches EmText is still required but never
	        	// shown.
	        	sb.append("				<td colspan='2' style='font-size:14px; color:#4d4d4d; padding:20px; background-color:#fff; line-height:1.5;'>欢迎使用"+EmCompPayName+"！此次您的校验码 <span style='color:#ff6600;'>"+escapeHtml(EmText)+"</span>，请在15分钟内输入，完成校验操作【"+EmCompName+"】。</td>                                                                                                                                                                      ");
	        }
	        sb.append("			</tr>                                                                                                                                                                                                                                                                                                                                                                         ");
	        sb.append("		</table>                                                                                                                                                                                                                                                                                                                                                                          ");
	        sb.append("	</div>                                                                                                                                                                                                                                                                                                                                                                                ");
	        sb.append("</td>                                                                                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("</tr>                                                                                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("<tr>                                                                                                                                                                                                                                                                                                                                                                                   ");
	        sb.append("<td style='padding:20px 60px; width:500px;background-color:#f1f1f1;'>                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("	<table width='100%' border='0' cellpadding='0' cellspacing='0' style='font-size:12px; color:#888888;'>                                                                                                                                                                                                                                                                                ");
	        sb.append("		<tr>                                                                                                                                                                                                                                                                                                                                                                              ");
	        sb.append("			<td>为什么我会收到这封邮件？</td>                                                                                                                                                                                                                                                                                                                                                         ");
	        sb.append("		</tr>                                                                                                                                                                                                                                                                                                                                                                             ");
	        sb.append("		<tr>                                                                                                                                                                                                                                                                                                                                                                              ");
	        // The footer has just two forms. "mer" gets the merchant-account explanation. "bus",
	        // "usr" and the default case all get the registration explanation.
	        if("mer".equals(EmerchantOper)){
		        sb.append("			<td style='padding-top:10px;line-height:1.5;'>•&nbsp;&nbsp;"+EmCompPayName+"管理员为您的商户开户时，填写了此电子邮箱作为联系方式，我们发送这封邮件确认邮箱正确，并告之商户账号信息；</td>                                                                                                                                                                                                                                                                 ");
		        sb.append("		</tr>                                                                                                                                                                                                                                                                                                                                                                             ");
		        sb.append("		<tr>                                                                                                                                                                                                                                                                                                                                                                              ");
		        sb.append("			<td style='line-height:1.5;'>•&nbsp;&nbsp; 如果您没有申请商户开户，请忽略此邮件。可能是其他商户申请开户时，填错了自己的邮箱。</td>                                                                                                                                                                                                                                                                                          ");
	        }else{
	        	  sb.append("			<td style='padding-top:10px;line-height:1.5;'>•&nbsp;&nbsp;您在注册"+EmCompPayName+"时，填写了此电子邮箱作为账户名，我们发送这封邮件，以确认您的确是邮箱的主人。</td>                                                                                                                                                                                                                                                                 ");
		        sb.append("		</tr>                                                                                                                                                                                                                                                                                                                                                                             ");
		        sb.append("		<tr>                                                                                                                                                                                                                                                                                                                                                                              ");
		        sb.append("			<td style='line-height:1.5;'>•&nbsp;&nbsp;如果您没有注册"+EmCompPayName+"，请忽略此邮件。可能是有人在注册时填错了自己的邮箱。</td>                                                                                                                                                                                                                                                                                          ");
	        }
	        sb.append("		</tr>                                                                                                                                                                                                                                                                                                                                                                             ");
	        sb.append("	</table>                                                                                                                                                                                                                                                                                                                                                                              ");
	        sb.append("</td>                                                                                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("</tr>                                                                                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("<tr>                                                                                                                                                                                                                                                                                                                                                                                   ");
	        sb.append("<td style='color:#aaaaaa; font-size:12px; padding:0 40px 20px 50px; width:530px;background-color:#f1f1f1;'>此为系统邮件，请勿回复 。 Copyright "+EmCompPayName+" All Right Reserved</td>                                                                                                                                                                                                              ");
	        sb.append("</tr>                                                                                                                                                                                                                                                                                                                                                                                  ");
	        sb.append("</table>                                                                                                                                                                                                                                                                                                                                                                               ");
	        sb.append("</body>                                                                                                                                                                                                                                                                                                                                                                                ");
	        sb.append("</html>                                                                                                                                                                                                                                                                                                                                                                       ");
	       
			// The charset in the content type must match the UTF-8 meta tag, so the Chinese text
			// in the template arrives intact.
			mbp.setContent(sb.toString(), "text/html;charset=UTF-8");
			mp.addBodyPart(mbp);
			newMessage.setContent(mp);
			// saveChanges fills in the MIME headers, such as the content type and encoding, before
			// sending. sendMessage on a Transport sends the message as it is.
			newMessage.saveChanges();
			Transport transport = sendMailSession.getTransport("smtp");
            // The login uses EmUser, which may differ from the From address. Connecting with a bad
            // host or bad credentials throws, which gives -1.
            transport.connect(EmSmtp, EmUser, EmPwd);
            // The finally block closes the connection even when sendMessage throws. The exception
            // still reaches the outer catch.
            try {
            	transport.sendMessage(newMessage, newMessage.getAllRecipients());   
            } finally {
            	transport.close(); 
            }
			return 0;
		}
		catch (Exception e)
		{
			// Only the exception's toString is logged, not its stack trace. Control then falls
			// through to return -1.
			Log.info(e.toString(),new Object[0]);
		}
		return -1;
	}
	/**
	 * This variant is for account-email verification. The caller supplies the sender address,
	 * password and optional host. IsSuffix picks the login form. It returns 0 when sent, and 1
	 * both for a missing argument and for any failure while building or sending. The outcome is
	 * also printed to standard output.
	 */
	@Named("TdRegMailSendNew")
	public static int TdRegMailSendNew(
		@Named("EmFrom") String EmFrom,
		@Named("EmPwd") String EmPwd,
		@Named("EmSmtp") @Optional String EmSmtp,
		@Named("EmTo") String EmTo,
		@Named("EmTitle") String EmTitle,
		@Named("EmResAddr") String EmResAddr,
		@Named("UserNam") String UserNam,
		@Named("UserId")   String UserId,
		@Named("ValUrl") String ValUrl,
		@Optional@Named("IsSuffix")  String IsSuffix){
		
	    // Only the company names come from the Etf context here. They are not checked and may be
	    // empty, which leaves gaps in the body text.
	    String EmCompName = Etf.getChildValue(G_EMCOMPNAME);
		String EmCompPayName = Etf.getChildValue(G_EMCOMPPAYNAME);

		// Unlike TdMailSendNew, each check logs the name of the missing argument at error level
		// before returning 1. EmSmtp and IsSuffix are not checked.
		if(StringUtils.isEmpty(EmFrom)){
			Log.error("发件人 (EmFrom)不能为空!", new Object[0]);
			return 1;
		}
		if(StringUtils.isEmpty(EmPwd)){
			Log.error("发件人密码(EmPwd)不能为空!", new Object[0]);
			return 1;
		}
	
		if(StringUtils.isEmpty(EmTo)){
			Log.error("收件人(EmTo)不能为空!", new Object[0]);
			return 1;
		}
		if(StringUtils.isEmpty(EmTitle)){
			Log.error("标题(EmTitle)不能为空!", new Object[0]);
			return 1;
		}
		if(StringUtils.isEmpty(EmResAddr)){
			Log.error("html页面引用资源的地址(EmResAddr)不能为空!", new Object[0]);
			return 1;
		}
		if(StringUtils.isEmpty(UserNam)){
			Log.error("支付用户姓名(UserNam)不能为空!", new Object[0]);
			return 1;
		}
		if(StringUtils.isEmpty(UserId)){
			Log.error("支付账户(UserId)不能为空!", new Object[0]);
			return 1;
		}
		if(StringUtils.isEmpty(ValUrl)){
			Log.error("验证链接(ValUrl)不能为空!", new Object[0]);
			return 1;
		}
	
		if(StringUtils.isEmpty(EmSmtp)){
	        EmSmtp = "smtp." + EmFrom.substring(EmFrom.indexOf("@")+1);
        }
	    // Setting mail.smtp.quitwait to false makes close() send QUIT without waiting for the
	    // server's reply. Session.getInstance creates a new session on every call with no
	    // authenticator, so credentials are supplied only at connect.
	    Properties props = new Properties();
	    props.put("mail.smtp.host", EmFrom); 
	    props.put("mail.smtp.auth", "true");   
	    props.put("mail.smtp.quitwait", "false");   
	    Session session = Session.getInstance(props);
	    // Debug mode stays off: it would print the whole SMTP exchange, with the validation link,
	    // to standard output.
	    session.setDebug(false); 
	    try {
	    	MimeMessage message = new MimeMessage(session);
		   	// From is the bare sender address, with no display name.
		   	message.setFrom(new InternetAddress(EmFrom));  
		   	message.setRecipient(Message.RecipientType.TO, new InternetAddress(EmTo));  
	    	message.setSubject(EmTitle);  
	    	message.setSentDate(new Date());
	    	Multipart mp = new MimeMultipart();
	        MimeBodyPart mbp= new MimeBodyPart();
	        // 空格
	        String spaces = "&nbsp;&nbsp;&nbsp;"+"&nbsp;&nbsp;&nbsp;"+"&nbsp;&nbsp;&nbsp;";
	        // 邮件主体内容
	        // <div id="youxiangsan"> 背景图片
	        StringBuffer mailCtx = new StringBuffer();
	        // This template double-quotes its attributes. The body is a background-image panel
	        // holding a logo, a greeting, the account line, the link and a no-reply note.
	        mailCtx.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">");
	        mailCtx.append("<head><style>body,div,table,td{margin:0px;padding:0px;};body{text-align:center;};</style></head><body>");
	        // The background image and logo paths are appended to EmResAddr in the same way as in
	        // TdMailSendNew.
	        mailCtx.append("<div id=\"youxiangsan\" style=\"background:url("+escapeHtml(EmResAddr)+"/img/denglu/mima/youxbj_05.gif) no-repeat; width:658px;min-height:500px;_height:500px; margin:0 auto; margin-top:20px; color:#484848; padding-top:66px;text-align:left;\">");
	        mailCtx.append("<div style=\"text-align:right; padding-right:14px\"><a href=\"#\" target=\"_blank\"><img style=\"border:0; \" src=\""+escapeHtml(EmResAddr)+"/img/logo.gif\" /></a></div><div><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	        mailCtx.append("<tr height=\"32\"></tr><tr><td height=\"30\"><strong style=\"font-size:14px\">" + spaces +"亲爱的"+escapeHtml(UserNam)+"，您好：</strong></td><td height=\"30\">&nbsp;</td></tr>");
	        mailCtx.append("<tr><td height=\"50\" style=\"line-height:22px;font-size: 12px;\">" + spaces + "&nbsp;&nbsp;&nbsp;您的"+EmCompPayName+"账户 <span style=\"color:#ff7800\">"+escapeHtml(UserId)+"</span> 正在申请邮箱验证，请点击以下链接来验证您的注册邮箱的真实性。<br />"+ spaces +"&nbsp;&nbsp;&nbsp;</td><td height=\"30\">&nbsp;</td></tr>");
	        // The link is escaped before it goes into href. For example, "a=0001&b=x" becomes
	        // "a=0001&amp;b=x" in the markup, and the HTML parser reads that back as "&", so the
	        // query string reaches the server unchanged.
	        mailCtx.append("<tr><td height=\"50\" style=\"font-size: 12px;\">" + spaces + "&nbsp;&nbsp;&nbsp;<a href=\""+escapeHtml(ValUrl)+"\" style=\"color:#00357c; text-decoration:underline\">点击这里</a>，<span style=\"color:#00357c\">立即验证此邮箱</span>。（本链接有效期为24小时，且点击一次后失效）</td><td height=\"30\">&nbsp;</td></tr><tr><td height=\"30\" style=\"font-size: 12px;\">" + spaces + "&nbsp;&nbsp;&nbsp;此邮件由"+EmCompName+"支付系统发出，请勿回复。</td><td height=\"30\">&nbsp;</td></tr>");
	        mailCtx.append("</table></div></div></body></html>");
	        
	        mbp.setContent(mailCtx.toString(), "text/html;charset=UTF-8");
	        mp.addBodyPart(mbp);
	        message.setContent(mp);
	        message.saveChanges(); 
	      
	        Transport transport = session.getTransport("smtp");
	         if("0".equals(IsSuffix)){
	        	transport.connect(EmSmtp, EmFrom.split("@")[0], EmPwd);
	        }else{
		        transport.connect(EmSmtp, EmFrom, EmPwd);       	 
	        }
	        // The finally block closes the transport whether or not sending throws. A send failure
	        // then goes to the catch below.
	        try {
		        transport.sendMessage(message, message.getAllRecipients());   
	        } finally {
		        transport.close(); 
	        }
	        // The outcome goes to standard output and the stack trace to standard error, not to
	        // Log. Any exception, including a bad address, returns 1.
	        System.out.println("支付账户验证邮件发送成功!");
	        return 0; 
	    } catch(Exception e){
	      	System.out.println("支付账户验证邮件发送失败!");
	       	e.printStackTrace(); 
	      	return 1;
	    }
	}
	        

	/**
	 * Runs TdRegMailSendNew with sample arguments. The empty EmSmtp makes the host
	 * "smtp.mail.example", and the empty IsSuffix logs in with the full sender address. The
	 * company names are still read through Etf.getChildValue.
	 */
	public static void main(String[] args) {
		
		TdRegMailSendNew("sender@mail.example","<PASSWORD>","","recipient@mail.example","样例商城-邮箱验证","//203.0.113.10/shop","张三","0000*******","//203.0.113.10/user/561123.tran?a=0001&b=user@mail.example&c=user@mail.example&d=387402","");
	}

}
