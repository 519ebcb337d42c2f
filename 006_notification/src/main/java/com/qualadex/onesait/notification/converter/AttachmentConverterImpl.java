/*
 * Implements AttachmentConverter with the Attachment builder. A null input gives null, and each
 * file yields an Attachment with its original file name and its bytes, read through
 * mapFileToBytes.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.quartz.dto.Attachment;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public class AttachmentConverterImpl implements AttachmentConverter {

    @Override
    public Attachment toAttachment(MultipartFile file) {
        if ( file == null ) {
            return null;
        }

        Attachment.AttachmentBuilder attachment = Attachment.builder();

        attachment.fileName( file.getOriginalFilename() );
        attachment.content( mapFileToBytes( file ) );

        return attachment.build();
    }

    @Override
    public List<Attachment> toAttachmentList(List<MultipartFile> files) {
        if ( files == null ) {
            return null;
        }

        List<Attachment> list = new ArrayList<Attachment>( files.size() );
        for ( MultipartFile multipartFile : files ) {
            // A null element reaches toAttachment and becomes a null entry, so the result keeps
            // the input's size and order.
            list.add( toAttachment( multipartFile ) );
        }

        return list;
    }
}
