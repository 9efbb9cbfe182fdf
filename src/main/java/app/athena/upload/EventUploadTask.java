/*
 * Uploads one batch of newline-separated event records through UploadClient and reports the
 * outcome to the task's handler. When the last record carries the current device vid but the first
 * does not, execute splits the batch. It posts the older lines under the vid from the first
 * record, then posts the rest under the current vid only if that first post succeeded. The
 * passed-in config is rewritten before every post, and the split trims eventData in place.
 */
package app.athena.upload;

import android.os.Message;
import android.text.TextUtils;

import app.athena.core.UploadSwitch;
import app.athena.util.AthenaUtils;

import com.transsion.athena.config.data.model.UploadConfig;
import com.transsion.athena.data.EventRecord;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.ga.DeviceIdentity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * event upload task
 * record sequence number
 *
 */
public class EventUploadTask extends UploadTask {
	private EventRecord eventData;
	private long startTime;
	private UploadConfig config;

	public EventUploadTask(EventRecord eventData, long startTime, UploadConfig  uploadConfig) {
		this.eventData = eventData;
		this.startTime = startTime;
		this.config = uploadConfig;
	}

	/**
	 * identify this task
	 * @return unique key of this task
	 */
	@Override
	public String uniqueKey(){
		// Keyed by event id alone, so all tasks for one event id share a key.
		return "up_" + eventData.eventId; //上传事件
	}

	@Override
	public boolean equals(Object obj) {
		// Two tasks match only when both hold equal records; a task with no record matches nothing
		// but itself.
		if (this == obj) return true;
		if (obj instanceof EventUploadTask){
			if(eventData != null){
				return eventData.equals(((EventUploadTask)obj).eventData);
			}else {
				return false;
			}
		}
		return false;
	}

	@Override
	public Object execute() {
		if(cancelled){
			AthenaUtils.logger.d("PostEventTask cancelled");
			return null;
		}

		// parameter check
		if(TextUtils.isEmpty(eventData.content)) {
			AthenaUtils.logger.d("PostEventTask eventData is empty");
			return null;
		}
		UploadResponse requestRet = null;

		// When uploads are switched off for this event id, the whole batch is still sent, always
		// under the current vid.
		if(UploadSwitch.getInstance().isUploadEnabled(eventData.eventId)){
			// The literal JSON pair for the current vid, matched as plain text against each record
			// line.
			String vidStr = String.format("\"%s\":\"%s\"","vid", DeviceIdentity.getVid());
			String[] recordArr = eventData.content.split("\n");
			int count = recordArr.length;
			if(recordArr[0].contains(vidStr)){
				config.vidEnabled = true;
				config.vid = DeviceIdentity.getVid();
				requestRet = UploadClient.post(eventData.eventId, eventData.content.getBytes(), eventData.lineCount,config);
			} else if (recordArr[count-1].contains(vidStr)) {
				// split off the records before the first line carrying the current vid
				EventRecord previousRecord=null;
				for (int i = 0; i < count; i++) {
					if (recordArr[i].contains(vidStr)) {
						// index is where record i starts, and index-1 drops the newline before it;
						// for example, 5 lines with the current vid first found at i = 3 give an
						// older part of 3 lines and a remainder of 2.
						int index=eventData.content.indexOf(recordArr[i]);
						previousRecord=new EventRecord(eventData);
						previousRecord.lineCount=i;
						previousRecord.content=eventData.content.substring(0, index-1);
						eventData.lineCount= count-i;
						eventData.content=eventData.content.substring(index);
						break;
					}
				}

				if(previousRecord!=null){
					config.vidEnabled = true;
					try {
						// The older part takes its vid from the first record's vid field; on a
						// parse error the vid already in config is kept.
						config.vid=new JSONObject(recordArr[0]).getString("vid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					requestRet = UploadClient.post(previousRecord.eventId, previousRecord.content.getBytes(), previousRecord.lineCount,config);
				}
				// The rest is posted only once the older part went through; else the older part's
				// response is the one reported below.
				if(requestRet == null || (requestRet.code == 0 && ((UploadResult) requestRet.data).code == 0)) {
					config.vidEnabled = true;
					config.vid = DeviceIdentity.getVid();
					requestRet = UploadClient.post(eventData.eventId, eventData.content.getBytes(), eventData.lineCount,config);
				}
			}else{
				config.vidEnabled = true;
				try {
					// Neither end carries the current vid, so the whole batch is sent with the vid
					// read from its last record.
					config.vid=new JSONObject(recordArr[count-1]).getString("vid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestRet = UploadClient.post(eventData.eventId, eventData.content.getBytes(), eventData.lineCount,config);
			}

		}else {
			config.vidEnabled = true;
			config.vid = DeviceIdentity.getVid();
			requestRet = UploadClient.post(eventData.eventId, eventData.content.getBytes(), eventData.lineCount,config);
		}
		// A non-zero code means the post itself failed; the message, when present, goes to the
		// handler as 307.
		if(requestRet.code != 0){
			AthenaUtils.logger.e("PostEventTask requestByPost error");
			if(!cancelled) {
				String msg = requestRet.message;
				if(msg != null) {
					handler.obtainMessage(307, msg).sendToTarget();
				}
			}
		}else{
			AthenaUtils.logger.i(String.format(Locale.ENGLISH, "##TID_ath_str$%d$upload$%d", eventData.eventId, eventData.lineCount));
			if (AthenaAnalytics.getTestToolAPI() != null) {
				AthenaAnalytics.getTestToolAPI().onEventUploaded(eventData.eventId, eventData.lineCount, eventData.content);
			}
			// Stamped with this batch's id, retry flag, sequence and start time before being
			// handed on.
			UploadResult result = (UploadResult) requestRet.data;
			result.eventId = eventData.eventId;
			result.retryable = eventData.retryable;
			result.sequence = eventData.sequence;
			result.createTime = startTime;
			if(!cancelled) {
				Message message = handler.obtainMessage();
				message.what = 306;
				message.obj = requestRet.data;

				// Results with a non-zero code jump the queue; code 0 is queued normally.
				if (result.code == 0) {
					handler.sendMessage(message);
				} else {
					handler.sendMessageAtFrontOfQueue(message);
				}
			}
		}
		return null;
	}
}
