// Stand-in for Confluence's attachment store: the files attached to content, kept by the content store.
package standin;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.persistence.dao.AttachmentDao;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;

public class Attachments implements AttachmentManager, FileUploadManager, AttachmentDao {
    private final Contents contents;

    Attachments(Contents contents) {
        this.contents = contents;
    }

    public Attachment getAttachment(long id) {
        ContentEntityObject content = contents.getById(id);
        return content instanceof Attachment && !content.isDeleted() ? (Attachment) content : null;
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return content == null ? null : content.getLatestVersion().getAttachmentNamed(fileName);
    }

    public InputStream getAttachmentData(Attachment attachment) {
        byte[] data = contents.getAttachmentData(attachment);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public Optional<Attachment> getAttachmentForDownloadPath(String downloadPath) {
        String path = downloadPath == null ? "" : downloadPath.replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*$", "");
        if (!path.startsWith("/download/attachments/")) {
            return Optional.empty();
        }
        String[] parts = path.substring("/download/attachments/".length()).split("/", 2);
        if (parts.length < 2 || !parts[0].matches("\\d+")) {
            return Optional.empty();
        }
        return Optional.ofNullable(getAttachment(contents.getById(Long.parseLong(parts[0])),
                URLDecoder.decode(parts[1], StandardCharsets.UTF_8)));
    }

    /** Stores the file on the content as the current user, as a new version when a file of that name is there. */
    public void storeResource(AttachmentResource resource, ContentEntityObject content) {
        try (InputStream in = resource.getInputStream()) {
            contents.addAttachment(content, resource.getFilename(), resource.getContentType(), in.readAllBytes(),
                    AuthenticatedUserThreadLocal.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        contents.saveContentEntity(attachment, previousVersion, null);
        if (!attachment.getContainer().getAttachments().contains(attachment)) {
            attachment.getContainer().addAttachment(attachment);
        }
        contents.setAttachmentData(attachment, data.readAllBytes());
    }

    public void removeAttachmentWithoutNotifications(Attachment attachment) {
        contents.trash(attachment);
    }

    public AttachmentDao getAttachmentDao() {
        return this;
    }

    public void replaceAttachmentData(Attachment attachment, InputStream data) {
        try {
            contents.setAttachmentData(attachment, data.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void updateAttachment(Attachment attachment) {
        attachment.setLastModificationDate(new Date());
    }
}
