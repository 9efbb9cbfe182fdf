/*
 * Uploads either a stored file or a single content string, set up by the two constructors, and
 * deletes the local copies once the post goes through. execute reads file content only from an
 * existing regular file whose name contains "upload", and it counts that file's newline-separated
 * lines. Content mode always counts as one line, and both modes post with vidEnabled off. Only a
 * result with a non-zero code is reported to the handler, at the front of its queue.
 */
package app.athena.upload;

import android.os.Message;
import android.text.TextUtils;

import app.athena.util.AthenaUtils;

import com.transsion.athena.config.data.model.UploadConfig;

import java.io.File;

public class FileUploadTask extends UploadTask {
	private long taskId;
	private File file;
	private String content;
	private File[] files;
	private UploadConfig config;
	public FileUploadTask(long taskId,File file, UploadConfig uploadConfig) {
		this.taskId = taskId;
		this.file = file;
		this.config=uploadConfig;
	}

	/**
	 * Content mode; on success files[0] and files[1] are deleted, so a non-null files needs at
	 * least two entries.
	 */
	public FileUploadTask(long id, String content, File[] files, UploadConfig uploadConfig) {
		this.taskId = id;
		this.content = content;
		this.files = files;
		this.config =uploadConfig ;
	}


	@Override
	public String uniqueKey() {
		// The key is the task id plus the file path, or plus the content's hash in content mode.
		if(file != null){
			return taskId+"-"+file.getPath();
		}else {
			return taskId+"-"+content.hashCode();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof FileUploadTask){
			if(file != null){
				return file.equals(((FileUploadTask)obj).file);
			}else if(content != null){
				return content.equals(((FileUploadTask)obj).content);
			}
		}
		return false;
	}

	@Override
	public Object execute() {
		if(cancelled){
			AthenaUtils.logger.d("PostEventFileTask canceled");
			return null;
		}

		String contentStr = null;
		int lineCount = 0;

		if(file != null){
			if (file.exists() && file.isFile()) {
				if(file.getName().contains("upload")){
					contentStr = UploadClient.readFileContent(file);
					lineCount = contentStr.split("\n").length;
				}
			}
		}else if(content != null){
			contentStr = content;
			lineCount = 1;
		}


		if (!TextUtils.isEmpty(contentStr) && lineCount > 0) {
			config.vidEnabled =false;
			UploadResponse requestRet = UploadClient.post(taskId, contentStr.getBytes(), lineCount,config);
			if(requestRet.code != 0){
				AthenaUtils.logger.e("PostEventFileTask requestByPost error");
				return null;
			}else {
				if(file != null){
					// Deletion happens as soon as the post's code is 0, before the result code is
					// checked below.
					boolean result = UploadClient.deleteFile(file);
					AthenaUtils.logger.i(taskId+" PostEventFileTask lines:"+lineCount+", deleteFile:"+result);
				}else if(files != null){
					boolean result = UploadClient.deleteFile(files[0]);
					boolean result1 = UploadClient.deleteFile(files[1]);
					AthenaUtils.logger.i(taskId+" PostEventFileTask lines:"+1+", deleteFile:fixed = "+result+" | shift = "+result1);
				}
			}
			if(cancelled){
				return null;
			}
			if(((UploadResult) requestRet.data).code != 0){
				Message message = handler.obtainMessage();
				message.what = 306;
				message.obj = requestRet.data;
				handler.sendMessageAtFrontOfQueue(message);
			}
		}
		return null;
	}
}
