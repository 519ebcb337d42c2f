/*
 * Declares a MapStruct mapper that turns uploaded multipart files into Attachment values. Each
 * Attachment holds the client-side file name and the full file bytes, and the list method maps
 * every file through toAttachment.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.quartz.dto.Attachment;

import java.io.IOException;
import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;
import org.springframework.web.multipart.MultipartFile;

@Mapper
public interface AttachmentConverter {

    AttachmentConverter INSTANCE = Mappers.getMapper(AttachmentConverter.class);

    @Mappings({
        @Mapping(target = "fileName", expression = "java(file.getOriginalFilename())"),
        @Mapping(target = "content", expression = "java(mapFileToBytes(file))")
    })
    Attachment toAttachment(MultipartFile file);

    List<Attachment> toAttachmentList(List<MultipartFile> files);

    /**
     * Reads the whole upload into memory. An IOException is rethrown unchecked, so one unreadable
     * file fails the whole conversion.
     */
    default byte[] mapFileToBytes(MultipartFile file) {
        try {
            return file.getBytes();
        } catch (IOException e) {
            throw new RuntimeException("Error al leer el contenido del archivo", e);
        }
    }
}
