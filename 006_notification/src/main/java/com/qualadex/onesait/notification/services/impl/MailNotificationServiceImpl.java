/*
 * Sends mail notifications through Spring's JavaMailSender, always from the configured
 * spring.mail.from address. The public method runs under @Async and picks one of three builders: a
 * multipart message whenever an attachment list is given, otherwise an HTML or plain-text message
 * according to the DTO flag. Recipient and cc strings are split on semicolons. Any exception is
 * caught, logged and turned into a FAILED state on the stored notification, so nothing propagates
 * to the caller.
 */
package com.qualadex.onesait.notification.services.impl;

import com.qualadex.onesait.notification.dto.MailNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.quartz.dto.Attachment;
import com.qualadex.onesait.notification.repositories.mongodb.NotificationRepository;
import com.qualadex.onesait.notification.services.MailNotificationService;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MailNotificationServiceImpl implements MailNotificationService {

	@Autowired
    private JavaMailSender emailSender;

	@Autowired
	private NotificationRepository notificationRepository;
    
    @Value("${spring.mail.from}")
    private String from;

	@Override
	@Async
	public void sendNotification(MailNotificationDTO mailNotificationDTO, List<Attachment> multipartFiles) {
		try {
			// A non-null list, even an empty one, selects the multipart path, while null falls
			// back to the DTO's html flag.
			if (multipartFiles != null) {
				sendMultipartHTMLMessage(mailNotificationDTO, multipartFiles);
			} else {
				if (mailNotificationDTO.isHtml()) {
					sendHTMLMessage(mailNotificationDTO);
				} else {
					sendSimpleMessage(mailNotificationDTO);
				}
			}
		} catch (Exception e) {
			// Errors cannot reach the caller of an async void method, so the failure is logged
			// here with the notification id and target.
			log.error("Error sending Email, notification: {}, to: {}", mailNotificationDTO.getNotificationId(), mailNotificationDTO.getTo(), e);
			// Marks the stored notification FAILED by its notification id so that its state
			// reflects the failed send.
			notificationRepository.updateNotificationStateByNotificationId(mailNotificationDTO.getNotificationId(),
					NotificationDTO.State.FAILED.name());
		}
	}

	private void sendSimpleMessage(MailNotificationDTO mailNotificationDTO)
			throws Exception {
        MimeMessage mimeMessage = emailSender.createMimeMessage();        
        // Non-multipart helper with explicit UTF-8 encoding; the body is set as plain text below.
        MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, false, "utf-8");
		helper.setFrom(from);
		// A semicolon-separated string such as two addresses joined by ';' becomes two recipients;
		// a null value throws here and ends in the catch above.
		helper.setTo(mailNotificationDTO.getTo().split(";"));
		helper.setSubject(mailNotificationDTO.getTitle());
		helper.setText(mailNotificationDTO.getMessage(), false);
		// Cc is optional and only set when present.
		if (mailNotificationDTO.getCc() != null) {
			helper.setCc(mailNotificationDTO.getCc().split(";"));
		}
		emailSender.send(mimeMessage);
	}

	private void sendHTMLMessage(MailNotificationDTO mailNotificationDTO)
			throws Exception {        
        MimeMessage message = emailSender.createMimeMessage();

        // The two-argument constructor builds a non-multipart message with UTF-8 encoding.
        MimeMessageHelper helper = new MimeMessageHelper(message, "utf-8");

        // The second argument true makes the body HTML.
        helper.setText(mailNotificationDTO.getMessage(), true);        
		helper.setFrom(from);
		helper.setTo(mailNotificationDTO.getTo().split(";"));
		helper.setSubject(mailNotificationDTO.getTitle());
		if (mailNotificationDTO.getCc() != null) {
			helper.setCc(mailNotificationDTO.getCc().split(";"));
		}
		emailSender.send(message);
	}

    private void sendMultipartHTMLMessage(MailNotificationDTO mailNotificationDTO, List<Attachment> multipartFiles)
			throws Exception {

        MimeMessage message = emailSender.createMimeMessage();

        // pass 'true' to the constructor to create a multipart message
        MimeMessageHelper helper = new MimeMessageHelper(message, true);

		helper.setFrom(from);
		helper.setTo(mailNotificationDTO.getTo().split(";"));
		helper.setSubject(mailNotificationDTO.getTitle());
		// On this path the html flag only chooses how the body is rendered; attachments are added
		// in either case.
		if (mailNotificationDTO.isHtml()) {
			helper.setText(mailNotificationDTO.getMessage(), true);
		} else {
			// The single-argument setText treats the body as plain text.
			helper.setText(mailNotificationDTO.getMessage());
		}
		for (Attachment att : multipartFiles) {
			// Each attachment's bytes are wrapped in memory under its file name; an empty list
			// still yields a multipart message holding only the body.
			helper.addAttachment(att.getFileName(), new ByteArrayResource(att.getContent()));
		}
		if (mailNotificationDTO.getCc() != null) {
			helper.setCc(mailNotificationDTO.getCc().split(";"));
		}
		emailSender.send(message);
	}

}
