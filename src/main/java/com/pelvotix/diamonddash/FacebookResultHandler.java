/*
 * Turns Facebook dialog and Graph request completions into NetworkController calls. The two dialog
 * listeners report success, cancellation or an error message. The request listeners extend
 * CallbackWithRequestID, so each result carries the ID that FacebookConnect returned when it
 * issued the request. Successful Graph payloads are serialized JSON passed through
 * StringConvert.UTF8toUTF16 before being forwarded.
 */
package com.pelvotix.diamonddash;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookResultHandler {

	/**
	 * Rebuilds the recipient list from the dialog's flattened to[0], to[1] keys and reports it as
	 * a JSON array string, with the request ID wrapped in brackets.
	 */
	public static final class AppRequestDialogListener implements
			WebDialog.OnCompleteListener {
		@Override
		public void onComplete(Bundle values, FacebookException error) {
			if (error == null) {
				final String requestId = values.getString("request");
				// Kept as the recipient string whenever no to[0] key is present, including the
				// failure report below.
				String recipientIdsString = "error, no receipient IDs responsed";
				if (requestId != null) {

					if (values.getString("to[0]") != null) {
						ArrayList<String> recipientIdList = new ArrayList<String>();
						int k = 0;
						// Reads consecutive indices until the first missing one, so any gap ends
						// the list.
						while (values.getString("to[" + k + "]") != null) {
							recipientIdList.add(values.getString("to[" + k + "]"));
							k++;
						}

						if (recipientIdList.size() > 0) {
							// Commas go only between items; for example, IDs 1 and 2 give
							// ["1","2"].
							recipientIdsString = "[";
							for (int i = 0; i < recipientIdList.size(); i++) {
								String id = "\"" + recipientIdList.get(i) + "\"";
								if (i < recipientIdList.size() - 1) {
									id += ",";
								}
								recipientIdsString += id;
							}
							recipientIdsString += "]";
						}
					}

					NetworkController.fbOnAppRequestSent(true, "[" + requestId
							+ "]", recipientIdsString);
				} else {
					NetworkController.fbOnAppRequestSent(false,
							"error, empty result", recipientIdsString);
				}
			} else {
				// A cancel sends cancelled as both message and recipients; any other error sends
				// its message with cancelled as recipients.
				if (error instanceof FacebookOperationCanceledException) {
					NetworkController.fbOnAppRequestSent(false, "cancelled",
							"cancelled");
				} else {
					String errorMsg = "unknown fb error";
					if (error.getMessage() != null) {
						errorMsg = error.getMessage();
					}

					NetworkController.fbOnAppRequestSent(false, errorMsg,
							"cancelled");
				}
			}
		}
	}

	public static final class WallPostStatusListener implements
			WebDialog.OnCompleteListener {
		@Override
		public void onComplete(Bundle values, FacebookException error) {
			// On success the returned values are only logged, and the game receives an empty
			// message.
			if (error == null) {
				Log.i("DiamondDash", "WallPost..onComplete():"
						+ values.toString());
				NetworkController.fbOnResultWallPost(true, "");
			} else {
				if (error instanceof FacebookOperationCanceledException) {
					NetworkController.fbOnResultWallPost(false, "cancelled");
				} else {
					String errorMsg = "unknown fb error";
					if (error.getMessage() != null) {
						errorMsg = error.getMessage();
					}

					NetworkController.fbOnResultWallPost(false, errorMsg);
				}
			}
		}
	}

	/**
	 * Holds the ID from FacebookConnect.newRequestID so subclasses can say which request
	 * completed.
	 */
	public static abstract class CallbackWithRequestID implements Request.Callback {
	    int mRequestID;
	    public CallbackWithRequestID(int requestID) {
		mRequestID = requestID;
	    }
	}

	public static final class DeleteAppRequestListener extends CallbackWithRequestID {

		public DeleteAppRequestListener(int requestID) {
			super(requestID);
		}

		@Override
		public void onCompleted(Response response) {
			// Any error reports failure for this ID; the error text is only logged, never passed
			// on.
			if (response == null || response.getError() != null) {
				String errorMsg = "unknown fb error when deleting";
				if (response.getError() != null
						&& response.getError().getErrorMessage() != null) {
					errorMsg = response.getError().getErrorMessage();
				}
				Log.i("DiamondDash", errorMsg);
				NetworkController.fbOnAppRequestDeleted(mRequestID, false);
			} else {
				NetworkController.fbOnAppRequestDeleted(mRequestID, true);
			}
		}
	}

	public static final class AppRequestsListener extends CallbackWithRequestID {
	    public AppRequestsListener(int requestID) {
	        super(requestID);
	    }
	    public void onCompleted(Response response) {
			if (response == null || response.getError() != null) {
				String errorMsg = "unknown fb error";
				if (response.getError() != null
						&& response.getError().getErrorMessage() != null) {
					errorMsg = response.getError().getErrorMessage();
				}
	
				NetworkController.fbOnAppRequestsReceived(mRequestID, false, errorMsg);
			} else {
				// Forwards the whole response object serialized, not just its data array.
				JSONObject appRequests = response.getGraphObject().getInnerJSONObject();
				NetworkController.fbOnAppRequestsReceived(mRequestID, true, StringConvert.UTF8toUTF16(appRequests.toString()));
			}
		}
	}

	public static final class FacebookDataForGTPlayerListener extends CallbackWithRequestID {
	    public FacebookDataForGTPlayerListener(int requestID) {
			super(requestID);
		}

		public void onCompleted(Response response) {
			// A missing graph object also counts as failure here, unlike the other request
			// listeners.
			if (response == null || response.getGraphObject() == null || response.getError() != null) {
				String errorMsg = "unknown fb error";
				if (response.getError() != null
						&& response.getError().getErrorMessage() != null) {
					errorMsg = response.getError().getErrorMessage();
				}
	
				NetworkController.fbOnResultFacebookDataForGTPlayer(mRequestID, false, errorMsg);
			} else {
				GraphObject graphObj = response.getGraphObject();
	            JSONObject jsonObj = null;
				if(graphObj != null) {
					jsonObj = graphObj.getInnerJSONObject();
                    if(jsonObj != null) {
						String utf16string = StringConvert.UTF8toUTF16(jsonObj.toString());
						NetworkController.fbOnResultFacebookDataForGTPlayer(mRequestID, true, utf16string);
                    }
                }

                // Catches a graph object with no inner JSON, so one result is still reported for
                // the ID.
                if(graphObj == null || jsonObj == null) {
					String errorMsg = "unknown fb error";
					NetworkController.fbOnResultFacebookDataForGTPlayer(mRequestID, false, errorMsg);
                }
			}
		}
	}

	public static final class FriendsOfCurrentFacebookUserListener extends CallbackWithRequestID {
	    public FriendsOfCurrentFacebookUserListener(int requestID) {
			super(requestID);
		}
		public void onCompleted(Response response) {
			if (response == null || response.getError() != null) {
				String errorMsg = "unknown fb error";
				if (response.getError() != null
						&& response.getError().getErrorMessage() != null) {
					errorMsg = response.getError().getErrorMessage();
				}
	
				NetworkController.fbOnResultFriendsOfCurrentFacebookUser(mRequestID, false, errorMsg);
			} else {
				try {
				  // Only the data array is forwarded. A JSONException, for example when there is
				  // no data key, is printed, and no result is reported for this ID.
				  JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
				  NetworkController.fbOnResultFriendsOfCurrentFacebookUser(mRequestID, true, StringConvert.UTF8toUTF16(data.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final class CurrentFacebookUserListener extends CallbackWithRequestID {
	    
		public CurrentFacebookUserListener(int requestID) {
			super(requestID);
		}
		public void onCompleted(Response response) {
			if (response == null || response.getError() != null) {
				String errorMsg = "unknown fb error";
				if (response.getError() != null
						&& response.getError().getErrorMessage() != null) {
					errorMsg = response.getError().getErrorMessage();
				}
	
				NetworkController.fbOnResultCurrentFacebookUser(mRequestID, false, errorMsg);
			} else {
				String id = (String) response.getGraphObject().getProperty("id");
				JSONObject obj = response.getGraphObject().getInnerJSONObject();
				// Wraps the single user object in brackets so the game receives a one-element JSON
				// array.
				NetworkController.fbOnResultCurrentFacebookUser(mRequestID, true, StringConvert.UTF8toUTF16("[" + obj.toString() + "]"));
			}
		}
	}

}
