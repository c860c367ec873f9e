// Stand-in of the Kingdee Cosmic platform: runs print jobs. The stand-in renders no template: the job's file lists the template and the bills of each task, and is kept on the attachment file service.
package kd.bos.print.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {

    public static PrtAttach execPrint(PrintWork work) {
        StringBuilder text = new StringBuilder();
        for (PrintTask task : work.getTaskList()) {
            text.append("template ").append(task.getTplId()).append(" bills ").append(task.getPkIds()).append('\n');
        }
        String path = "/print/" + work.getPageId() + "." + work.getExpType();
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.substring(7), path,
                new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8))));
        PrtAttach attach = new PrtAttach();
        attach.getAttachDetail().add(new PrtAttach.AttachDetail(path));
        return attach;
    }

    public static InputStream getFileInputStream(String path) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }
}
