/*
 * Represents one feed entry, either a topic with its reply (type 0) or an answer to a reply (type
 * 1), parsed from JSON and exposed through the FeedItem accessors. fromJSON reads "type" and calls
 * one parser, which fills only the objects that type uses. Every accessor first asks isRemoved
 * whether the primary object for the type was parsed, then reads from reply for type 0 or from
 * replyAnswer for type 1.
 */
package com.elmetia.model;

import com.elmetia.feed.cell.FeedItem;

import java.util.List;

import org.json.JSONObject;

public class FeedModel implements FeedItem, JsonModel{
	public Answer replyAnswer;
	public Answer targetReplyAnswer;
	public Reply reply;
	public Topic topic;
	public int type;
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonObjStr) {
		// A null object leaves type at 0 and every object null, so isRemoved reports true and all
		// accessors return null or 0.
		if(jsonObj!=null){
			type = jsonObj.optInt("type");
			switch (type) {
			case 0://topic
				parseTopic(jsonObj);
				break;
			case 1://reply
				parseReplyAnswer(jsonObj);
				break;
			}
		}
	}

	private void parseReplyAnswer(JSONObject feedObj) {
		if(feedObj.has("reply_answer")){
			replyAnswer = new Answer();
			replyAnswer.fromJSON(feedObj.optJSONObject("reply_answer"), null);
		}
		if(feedObj.has("target_reply_answer")){
			targetReplyAnswer = new Answer();
			targetReplyAnswer.fromJSON(feedObj.optJSONObject("target_reply_answer"), null);
		}
		// The plain reply is parsed only when no target reply answer exists. getParent falls back
		// to it in that case.
		if(targetReplyAnswer==null&&feedObj.has("reply")){
			reply = new Reply();
			reply.fromJSON(feedObj.optJSONObject("reply"), null);
		}
	}

	private void parseTopic(JSONObject feedObj) {
		if(feedObj.has("topic")){
			topic = new Topic();
			topic.fromJSON(feedObj.optJSONObject("topic"), null);
		}
		if(feedObj.has("reply")){
			reply = new Reply();
			reply.fromJSON(feedObj.optJSONObject("reply"), null);
		}
	}

	@Override
	public String getKey() {
		if(!isRemoved()){
			if(type==0){
				// Every accessor checks isRemoved first, so reply (type 0) or replyAnswer (type 1)
				// is non-null before it is dereferenced.
				return reply.sortKey+"";
			}else if(type==1){
				return replyAnswer.replyAnswerId+"";
			}
		}
		return null;
	}

	@Override
	public FeedItem getParent() {
		if(!isRemoved()){
			if(type==0){
				return topic;
			}else if(type==1){
				// If only "reply_answer" and "reply" are present, targetReplyAnswer stays null, so
				// the parent is the parsed Reply. When both answers exist, the target answer is
				// the parent.
				return (replyAnswer==null||targetReplyAnswer==null)?reply:targetReplyAnswer;
			}
		}
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public CharSequence getContent() {
		return getContentText();
	}

	public String getContentText(){
		if(!isRemoved()){
			if(type==0){
				return reply.content;
			}else if(type==1){
				return replyAnswer.content;
			}
		}
		return null;
	}

	@Override
	public List<String> getImages() {
		if(!isRemoved()){
			if(type==0){
				return reply.getImages();
			}else if(type==1){
				return replyAnswer.getImages();
			}
		}
		return null;
	}

	@Override
	public UserModel getCreator() {
		if(!isRemoved()){
			if(type==0){
				return reply.creator;
			}else if(type==1){
				return replyAnswer.creator;
			}
		}
		return null;
	}

	@Override
	public long getCreateTime() {
		if(!isRemoved()){
			if(type==0){
				return reply.createTime;
			}else if(type==1){
				return replyAnswer.createTime;
			}
		}
		return 0;
	}

	@Override
	public boolean isRemoved() {
		// Any type other than 0 or 1 counts as removed, so such entries yield no key, content,
		// images, creator, video or time.
		if(type==0){
			return reply==null;
		}else if(type==1){
			return replyAnswer==null;
		}
		return true;
	}

	@Override
	public VideoModel getVideo() {
		if(!isRemoved()){
			if(type==0){
				return reply.getVideo();
			}else if(type==1){
				return replyAnswer.getVideo();
			}
		}
		return null;
	}

}
