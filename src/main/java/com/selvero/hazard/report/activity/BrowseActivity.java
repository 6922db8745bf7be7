/*
 * Shows one hazard report passed in through the intent and lets the user comment on it. onCreate
 * fills the header from the ReportModel, then starts three independent HTTP GETs whose callbacks
 * fill the image pager, the comment list and the reply cards. The comment box shows how many of
 * 200 characters remain. The send button posts the text and, on success, reloads the comment list
 * so the new comment appears. Failed loads and unparsable responses leave their section empty or
 * hidden without an error message; only sending a comment reports errors to the user.
 */
package com.selvero.hazard.report.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvero.base.activity.BaseActivity;
import com.selvero.base.http.HttpUtils;
import com.selvero.base.http.StringCallback;
import com.selvero.base.utils.DateUtil;
import com.selvero.base.utils.DialogUtils;
import com.selvero.base.utils.LogUtils;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.adapter.SlidePagerAdapter;
import com.selvero.hazard.report.model.CommentModel;
import com.selvero.hazard.report.model.ReplayModel;
import com.selvero.hazard.report.model.ReportModel;
import com.selvero.hazard.report.widget.PageIndicator;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Intent extra key for the Parcelable ReportModel; onCreate dereferences the model at once, so
	 * starting this activity without the extra fails with a NullPointerException.
	 */
	public static final String INTENT_REPORT_MODEL="intent_report_model";
	
	View hazardFileContainer;
	PageIndicator mPageIndicator;
	ViewPager pager;
	ReportModel reportModel;
	
	TextView titleTv;
	TextView handledTv;
	TextView nameTv;
	TextView detailTv;
	TextView addressTv;
	ImageView btnBack;
	TextView btnShare;
	
	TextView replayOrgTv;
	TextView replayDetailTv;
	ViewGroup commentContainer;
	ViewGroup replayContainer;
	TextView commentLabel;
	EditText commentEt;
	TextView btnSendComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse);
		
		hazardFileContainer=findViewById(R.id.hazardfile_container);
		commentContainer=(ViewGroup)findViewById(R.id.comment_container);
		replayContainer=(ViewGroup)findViewById(R.id.replay_container);
		
		btnBack=(ImageView) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnShare=(TextView) this.findViewById(R.id.btn_share);
		btnShare.setOnClickListener(this);
		
		titleTv=(TextView) this.findViewById(R.id.title);
		handledTv=(TextView) this.findViewById(R.id.handled);
		nameTv=(TextView) this.findViewById(R.id.name);
		detailTv=(TextView) this.findViewById(R.id.detail);
		addressTv=(TextView) this.findViewById(R.id.address);
		reportModel=getIntent().getParcelableExtra(INTENT_REPORT_MODEL);
		
		titleTv.setText(TextUtils.isEmpty(reportModel.title)?this.getString(R.string.msg_no_title):reportModel.title);
		// Only the exact string YES counts as handled; null or any other value shows the
		// not-handled text.
		if("YES".equals(reportModel.handled))
			handledTv.setText(this.getString(R.string.msg_handle_yes));
		else
			handledTv.setText(this.getString(R.string.msg_handle_no));
		nameTv.setText(this.getString(R.string.msg_icon_user)+reportModel.name+"\t"+formatCreateTime(reportModel.createOn));
		addressTv.setText(this.getString(R.string.msg_icon_address)+reportModel.address);
		detailTv.setText(reportModel.detail);
		
		mPageIndicator=(PageIndicator) findViewById(R.id.indicator);
		pager=(ViewPager) findViewById(R.id.pager);
		
		replayOrgTv=(TextView) findViewById(R.id.replay_org);
		replayDetailTv=(TextView) findViewById(R.id.replay_detail);
		
		// The three loads run independently and each writes only to its own container, so the
		// order in which their responses arrive does not matter.
		loadHazardFiles(reportModel);
		loadHazardCommentByPage(reportModel.id);
		loadReplay(reportModel.id);
		
		commentLabel=(TextView) findViewById(R.id.label_comment_length);
		commentEt=(EditText) findViewById(R.id.comment_detail);
		btnSendComment=(TextView)findViewById(R.id.btn_send_comment);
		btnSendComment.setOnClickListener(this);
		// Starts at the full budget of 200; the watcher then shows 200 minus the current length,
		// e.g. 15 typed characters display 185.
		commentLabel.setText(String.format(this.getString(R.string.label_detail_count), 200));
		commentEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				commentLabel.setText(String.format(BrowseActivity.this.getString(R.string.label_detail_count), 200-commentEt.getText().length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/**
	 * Keeps the first 16 characters of the timestamp string; null or empty input is returned
	 * unchanged, and a non-empty string shorter than 16 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String formatCreateTime(String createOn) {
		return TextUtils.isEmpty(createOn)?createOn:createOn.substring(0, 16);
	}

	/**
	 * 加载回复
	 */
	private void loadReplay(String id) {
		Map<String, String> params=new HashMap<String, String>();
		params.put("hazardId", id);
		// The _ parameter carries the current time so each request URL differs and no cached
		// response is reused.
		HttpUtils.getInstance().get("hazardReplays?_="+System.currentTimeMillis(), params, new StringCallback() {

			@Override
			public void onResult(Response response, String result) {
				try {
					// Each array element is read back as a JSON string and mapped to ReplayModel
					// by Gson; a JSONException drops the whole list and leaves the reply section
					// empty.
					JSONArray jsonArray=new JSONArray(result);
					List<ReplayModel> replays=new ArrayList<ReplayModel>();
					Gson gson=new Gson();
					for (int i = 0; i < jsonArray.length(); i++) {
						ReplayModel replay=gson.fromJson(jsonArray.getString(i), ReplayModel.class);
						replays.add(replay);
					}
					buildReplays(replays);
				} catch (JSONException e) {
					
				}
			}

			@Override
			public void onError(Request request, String error) {
				
			}
		});
	}

	/**
	 * 构建回复
	 */
	private void buildReplays(List<ReplayModel> replays) {
		
		// Only lists of one, two or three replies are drawn; any other count adds nothing. Views
		// are appended without clearing, so this relies on loadReplay running once per activity. A
		// single reply gives one card with its organisation, the report's own creation time and
		// its measure.
		if(replays.size()==1){
			ReplayModel replay=replays.get(0);
			View vg=View.inflate(this, R.layout.layout_browse_replay_item, null);
			TextView replayOrgTv=(TextView) vg.findViewById(R.id.replay_org);
			TextView replayTimeTv=(TextView) vg.findViewById(R.id.receviewTime);
			TextView replayDetailTv=(TextView) vg.findViewById(R.id.replay_detail);
			replayOrgTv.setText(getString(R.string.msg_icon_right)+replay.orgName);
			replayTimeTv.setText(getString(R.string.msg_icon_clock)+DateUtil.getFormatDateTime(reportModel.createOn));
			replayDetailTv.setText(formatNull(replay.measure));
			replayContainer.addView(vg);
		}
		
		// With two replies, a handled report shows only the first card, prefixed 已消除 (eliminated).
		// Otherwise the first card says it was passed on (转交) to the second reply's organisation,
		// and a second card shows that organisation with its own createOn.
		if(replays.size()==2){
			if("YES".equals(reportModel.handled)){
				ReplayModel replay=replays.get(0);
				View vg=View.inflate(this, R.layout.layout_browse_replay_item, null);
				TextView replayOrgTv=(TextView) vg.findViewById(R.id.replay_org);
				TextView replayTimeTv=(TextView) vg.findViewById(R.id.receviewTime);
				TextView replayDetailTv=(TextView) vg.findViewById(R.id.replay_detail);
				replayOrgTv.setText(getString(R.string.msg_icon_right)+replay.orgName);
				replayTimeTv.setText(getString(R.string.msg_icon_clock)+DateUtil.getFormatDateTime(reportModel.createOn));
				replayDetailTv.setText("已消除 \n"+formatNull(replay.measure));
				replayContainer.addView(vg);
			}else{
				ReplayModel replay=replays.get(0);
				View vg=View.inflate(this, R.layout.layout_browse_replay_item, null);
				TextView replayOrgTv=(TextView) vg.findViewById(R.id.replay_org);
				TextView replayTimeTv=(TextView) vg.findViewById(R.id.receviewTime);
				TextView replayDetailTv=(TextView) vg.findViewById(R.id.replay_detail);
				replayOrgTv.setText(getString(R.string.msg_icon_right)+replay.orgName);
				replayTimeTv.setText(getString(R.string.msg_icon_clock)+DateUtil.getFormatDateTime(reportModel.createOn));
				replayDetailTv.setText("转交"+ replays.get(1).orgName+"\n"+formatNull(replay.measure));
				replayContainer.addView(vg);
				
				
				ReplayModel replay1=replays.get(1);
				View vg1=View.inflate(this, R.layout.layout_browse_replay_item, null);
				TextView replayOrgTv1=(TextView) vg1.findViewById(R.id.replay_org);
				TextView replayTimeTv1=(TextView) vg1.findViewById(R.id.receviewTime);
				TextView replayDetailTv1=(TextView) vg1.findViewById(R.id.replay_detail);
				replayOrgTv1.setText(getString(R.string.msg_icon_right)+replay1.orgName);
				replayTimeTv1.setText(getString(R.string.msg_icon_clock)+DateUtil.getFormatDateTime(replay1.createOn));
				replayDetailTv1.setText(formatNull(replay1.measure));
				replayContainer.addView(vg1);
			}
		}
		
		// With three replies only the first two are drawn: the first is marked as passed on to the
		// second's organisation, the second is marked eliminated, and the third is ignored.
		if(replays.size()==3){
			ReplayModel replay=replays.get(0);
			View vg=View.inflate(this, R.layout.layout_browse_replay_item, null);
			TextView replayOrgTv=(TextView) vg.findViewById(R.id.replay_org);
			TextView replayTimeTv=(TextView) vg.findViewById(R.id.receviewTime);
			TextView replayDetailTv=(TextView) vg.findViewById(R.id.replay_detail);
			replayOrgTv.setText(getString(R.string.msg_icon_right)+replay.orgName);
			replayTimeTv.setText(getString(R.string.msg_icon_clock)+DateUtil.getFormatDateTime(reportModel.createOn));
			replayDetailTv.setText("转交"+ replays.get(1).orgName+"\n"+formatNull(replay.measure));
			replayContainer.addView(vg);
			
			
			ReplayModel replay1=replays.get(1);
			View vg1=View.inflate(this, R.layout.layout_browse_replay_item, null);
			TextView replayOrgTv1=(TextView) vg1.findViewById(R.id.replay_org);
			TextView replayTimeTv1=(TextView) vg1.findViewById(R.id.receviewTime);
			TextView replayDetailTv1=(TextView) vg1.findViewById(R.id.replay_detail);
			replayOrgTv1.setText(getString(R.string.msg_icon_right)+replay1.orgName);
			replayTimeTv1.setText(getString(R.string.msg_icon_clock)+DateUtil.getFormatDateTime(replay1.createOn));
			replayDetailTv1.setText("已消除 \n"+formatNull(replay1.measure));
			replayContainer.addView(vg1);
		}
	}

	/**
	 * Turns null or empty into an empty string so concatenations such as the eliminated prefix
	 * never show the word null.
	 */
	private String formatNull(String str) {
		return TextUtils.isEmpty(str)?"":str;
	}

	/**
	 * 加载评论
	 */
	private void loadHazardCommentByPage(String id) {
		Map<String, String> params=new HashMap<String, String>();
		params.put("hazardId", id);
		// Page 0 with a page size of Integer.MAX_VALUE (sent as 2147483647) asks for every comment
		// in one page.
		params.put("page", "0");
		params.put("pageSize", Integer.MAX_VALUE+"");
		HttpUtils.getInstance().get("hazardComments?_="+System.currentTimeMillis(), params, new StringCallback() {

			@Override
			public void onResult(Response response, String result) {
				try {
					JSONObject json = new JSONObject(result);
					// The rows value is read as text and re-parsed as an array. A missing comment
					// field makes getString throw, which discards the whole list and leaves the
					// views already in commentContainer untouched.
					String rowData=json.getString("rows");
					JSONArray jsonArray=new JSONArray(rowData);
					List<CommentModel> comments=new ArrayList<CommentModel>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject commentJson=jsonArray.getJSONObject(i);
						CommentModel comment=new CommentModel();
						comment.comment=commentJson.getString("comment");
						comment.createOn=commentJson.getString("createOn");
						comment.hazardId=commentJson.getString("hazardId");
						comment.id=commentJson.getString("id");
						comments.add(comment);
					}
					buildComments(comments);
				} catch (JSONException e) {
					
				}
			}

			@Override
			public void onError(Request request, String error) {
				
			}
		});
	}

	/**
	 * 构建评论
	 */
	private void buildComments(List<CommentModel> comments) {
		// Clearing first lets a reload after sending a comment replace the list instead of
		// appending to it; null or empty input shows a single placeholder view.
		commentContainer.removeAllViews();
		if(comments==null || comments.size()==0){
			View vg=View.inflate(this, R.layout.layout_browse_comment_empty_item, null);
			commentContainer.addView(vg);
			return;
		}
		for (int i = 0; i < comments.size(); i++) {
			CommentModel comment=comments.get(i);
			View vg=View.inflate(this, R.layout.layout_browse_comment_item, null);
			TextView timeview=(TextView) vg.findViewById(R.id.create_time);
			TextView commViewtext=(TextView) vg.findViewById(R.id.comment);
			
			timeview.setText(getString(R.string.msg_icon_clock)+DateUtil.getFormatDateTime(comment.createOn));
			commViewtext.setText(comment.comment);
			commentContainer.addView(vg);
		}
	}

	/**
	 * 加载图片
	 */
	private void loadHazardFiles(ReportModel reportModel) {
		// Here hazardId goes into the URL itself instead of the params map.
		HttpUtils.getInstance().get("hazardFiles?_="+System.currentTimeMillis()+"&hazardId="+reportModel.id, new StringCallback() {

			@Override
			public void onResult(Response response, String result) {
				try {
					JSONArray jsonArray=new JSONArray(result);
					List<String> imageFiles=new ArrayList<String>();
					if(jsonArray.length()>0){
						for (int i = 0; i < jsonArray.length(); i++) {
							imageFiles.add(jsonArray.getString(i));
						}
					}
					
					// The image section is shown only when at least one entry exists; an empty
					// array, a parse error or a failed request hides it.
					if(imageFiles.size()>0){
						hazardFileContainer.setVisibility(View.VISIBLE);
						initHazardFilePager(imageFiles);
					}else
						hazardFileContainer.setVisibility(View.GONE);
				} catch (JSONException e) {
					hazardFileContainer.setVisibility(View.GONE);
					LogUtils.e("JSON ERROR", e);
				}
			}

			@Override
			public void onError(Request request, String error) {
				hazardFileContainer.setVisibility(View.GONE);
			}
		});
	}

	private void initHazardFilePager(List<String> imageFiles) {
		// Each call builds a new adapter over the given strings and rebinds the page indicator to
		// the pager.
		SlidePagerAdapter spa=new SlidePagerAdapter(getSupportFragmentManager());
		spa.addAll(imageFiles);
		pager.setAdapter(spa);
		mPageIndicator.setViewPager(pager);
	}
	
	/**
	 * 发表评论
	 */
	private void sendComment(){
		Map<String, String> params=new HashMap<String, String>();
		params.put("comment", commentEt.getText().toString());
		params.put("hazardId", reportModel.id);
		// Kept in a final local so the callback's onFinish can dismiss it.
		final ProgressDialog pd=DialogUtils.showProgressDialog(this, false);
		// Unlike the loads, the _ value here is SystemClock.currentThreadTimeMillis, the calling
		// thread's CPU time rather than wall-clock time.
		HttpUtils.getInstance().post("comment?_="+SystemClock.currentThreadTimeMillis(),params,new StringCallback() {

			@Override
			public void onFinish() {
				pd.dismiss();
			}

			@Override
			public void onResult(Response response, String result) {
				// On success the comment list is fetched again, which clears and rebuilds
				// commentContainer; the input text is left as typed.
				DialogUtils.showDialog(getSupportFragmentManager(), getString(R.string.msg_comment_send_success));
				loadHazardCommentByPage(reportModel.id);
			}

			@Override
			public void onError(Request request, String error) {
				DialogUtils.showDialog(getSupportFragmentManager(), error);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==btnBack.getId()){
			finish();
		}
		
		if(v.getId()==btnSendComment.getId()){
			// Only a length above zero is checked, so whitespace-only text is still sent; empty
			// text shows a dialog instead of sending a request.
			if(commentEt.getText().length()>0)
				sendComment();
			else
				DialogUtils.showDialog(getSupportFragmentManager(), this.getString(R.string.msg_comment_can_not_be_blank));
		}
	}
}
