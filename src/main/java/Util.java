/*
 * Mails error text through Jakarta Mail, taking every mail setting from the Properties that
 * DBMonitor loads, so any mail setting missing from that file at the time of the call is missing
 * from the message.
 */
import com.wm.util.Debug;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

public class Util
{
    /**
     * Sends the message as a plain-text e-mail from mail.from to mail.to over the SMTP server at
     * mail.smtp.host and mail.smtp.port, all from DBMonitor's settings. A failure to send is only
     * logged.
     */
    public static void sendErrorEmail(String message) {
        try {
            // Session.getInstance builds a new session on each call, so the settings in use are
            // those loaded when the mail is sent.
            MimeMessage mail = new MimeMessage(Session.getInstance(DBMonitor.settings));
            mail.setFrom();
            mail.setRecipients(Message.RecipientType.TO, DBMonitor.settings.getProperty("mail.to"));
            mail.setSubject("Error in interface table processing");
            mail.setText(message);
            Transport.send(mail);
        }
        catch (Exception e) {
            Debug.log(1, "Util.sendErrorEmail() could not send the e-mail, error message is: " + e.getMessage());
        }
    }
}
