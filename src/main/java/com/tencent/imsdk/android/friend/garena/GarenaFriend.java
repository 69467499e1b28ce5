/*
 * Sends share and message requests through the GGPlatform SDK, choosing a Facebook, Messenger,
 * Line or in-session target from info.type, the extraJson "shareType" key and the provider of the
 * current GGLoginSession. share and sendMessage first require a global activity, then switch on
 * info.type to private helpers that validate link or imagePath and dispatch. Image sends resolve a
 * non-file imagePath as a content Uri, decode it through handleBitmapPath, PNG-encode it on a
 * worker thread in compressBitmap, and pass the bytes to the SDK. SDK callbacks are turned into
 * IMSDKResult codes by IMSDKGGPluginCallback or by inline copies of its mapping. handleLaunchData
 * builds launch data from an incoming Intent's bundle or Uri query.
 */
package com.tencent.imsdk.android.friend.garena;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.beetalk.sdk.GGLoginSession;
import com.beetalk.sdk.GGPhotoShare;
import com.beetalk.sdk.GGPlatform;
import com.beetalk.sdk.GGTextShare;
import com.beetalk.sdk.facebook.FBPostItem;
import com.beetalk.sdk.line.LinePostItem;
import com.beetalk.sdk.ndk.ShareRet;
import com.beetalk.sdk.plugin.GGPluginCallback;
import com.beetalk.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.GGErrorCode;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.common.IMSDKLaunchResult;
import com.tencent.imsdk.android.api.relation.IMSDKFriendReqInfo;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.base.interfaces.ILauncher;
import com.tencent.imsdk.android.base.relation.IMSDKFriendBase;
import com.tencent.imsdk.android.common.garena.GarenaConst;
import com.tencent.imsdk.android.tools.FileUtils;
import com.tencent.imsdk.android.tools.InnerStat;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class GarenaFriend extends IMSDKFriendBase implements ILauncher {

  /**
   * Read from the application meta-data key IMSDK_GARENA_APP_ID with "" as default;
   * sendGameToSession and sendMediaToSession parse it with Integer.valueOf each time they build a
   * share.
   */
  private String mAppId;
  /**
   * Query parameter whose value is itself a Uri; handleLaunchData merges that inner Uri's query
   * parameters into the same JSON result.
   */
  private static final String FB_MESSENGER_LAUNCH_KEY = "target_url";
  /**
   * Maps each login provider to the channel tag that isPlatformSupport compares against. The map
   * is static, so all instances share it; each constructor puts the same six pairs again, which
   * leaves its contents as they were.
   */
  private static final HashMap<GGLoginSession.SessionProvider, String> mSessionWithChannel =
      new HashMap<GGLoginSession.SessionProvider, String>();

  public GarenaFriend(Context context) {
    super(context);
    // Error events from share and sendMessage are reported through this builder, tagged with the
    // GGPlatform SDK version.
    mSTBuilder =
        new InnerStat.Builder(context, "2.1.0",
            GGPlatform.GGGetSDKVersion());
    mAppId = T.Meta.readFromApplication(context, "IMSDK_GARENA_APP_ID", "");
    // These six tags are the only values isPlatformSupport can match; a provider outside this list
    // has no entry.
    mSessionWithChannel.put(GGLoginSession.SessionProvider.GARENA, "GRN_Gas");
    mSessionWithChannel.put(GGLoginSession.SessionProvider.FACEBOOK, "GRN_FB");
    mSessionWithChannel.put(GGLoginSession.SessionProvider.GOOGLE, "GRN_GG");
    mSessionWithChannel.put(GGLoginSession.SessionProvider.VK, "GRN_VK");
    mSessionWithChannel.put(GGLoginSession.SessionProvider.LINE, "GRN_LN");
    mSessionWithChannel.put(GGLoginSession.SessionProvider.GUEST, "GRN_GU");
  }

  @Override
  public String getChannelId() {
    // The numeric channel constant is returned as its decimal string.
    return String.valueOf(GarenaConst.GARENA_CHANNEL_ID);
  }

  @Override
  public void invite(IMSDKFriendReqInfo info, final IMSDKResultListener listener, Object... extras) {
    // The activity check must come before any GGPlatform call, since every call here passes
    // T.mGlobalActivityUpToDate; without one the listener gets code 17.
    IMLogger.d(info.toString());
    if (GarenaConst.isGlobalActivityNull()) {
      if (listener != null) {
        listener.onResult(new IMSDKResult(17));
      }
      return;
    }

    // An empty user means a general invitation; otherwise user must be a single numeric Facebook
    // user id that gets a game request.
    if (T.ckIsEmpty(info.user) || (info.user.length() <= 0)) { // invite friends
      GGPlatform.GGSendRequestInvitationToFacebook(T.mGlobalActivityUpToDate, info.title,
          info.content, new IMSDKGGPluginCallback(listener));
    } else {
      try {
        // Long.valueOf turns "1234" into 1234L; a value like "abc" throws NumberFormatException
        // and the listener receives (3, 11).
        GGPlatform.GGSendGameRequestToFacebookUser(T.mGlobalActivityUpToDate,
            Long.valueOf(info.user), info.title, info.content, "", new IMSDKGGPluginCallback(
                listener));
      } catch (NumberFormatException e) {
        IMLogger.e("invalid fb userId format : " + info.user);
        listener.onResult(new IMSDKResult(3, 11));
      }
    }
  }

  /**
   * Encodes the bitmap to PNG bytes on a new thread. PNG is lossless, so the quality value 100 has
   * no effect. onNotify runs on that worker thread, so every GGPlatform call chained from it runs
   * off the calling thread, and an exception there reaches listener.onResult.
   */
  void compressBitmap(final Bitmap bitmap, final IMSDKListener<byte[]> listener) {
    // The outer catch covers only failures while creating or starting the thread; errors during
    // encoding are handled inside run.
    try {
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            byte[] content = out.toByteArray();
            listener.onNotify(content);
          } catch (Exception e) {
            IMLogger.e("unknown error " + e.getMessage());
            listener.onResult(new IMSDKResult(3, -1, e.getMessage()));
          }
        }
      });
      thread.start();
    } catch (Exception e) {
      IMLogger.e("unknown error " + e.getMessage());
      listener.onResult(new IMSDKResult(3, -1, e.getMessage()));
    }
  }

  void shareToFacebook(final IMSDKFriendReqInfo info, final IMSDKResultListener listener,
      final int scene, Object... extras) {
    // Three asynchronous steps: handleBitmapPath decodes imagePath, compressBitmap encodes it to
    // PNG bytes, then the FBPostItem carrying those bytes in item.data goes to GGShareToFacebook.
    // An onResult from either earlier step is forwarded unchanged, so the listener hears exactly
    // one outcome per stage that fails.
    handleBitmapPath(info.imagePath, new IMSDKListener<Bitmap>() {

      @Override
      public void onNotify(final Bitmap bitmap) {
        try {
          if (bitmap != null) {
            IMSDKListener<byte[]> compressBitmapListener = new IMSDKListener<byte[]>() {
              @Override
              public void onNotify(byte[] bs) {
                // parseJson gives "" when extraJson lacks a caption, so the post is built with an
                // empty caption rather than failing.
                String caption = parseJson(info.extraJson, "caption");
                FBPostItem item =
                    new FBPostItem(info.title, caption, info.content, info.link, info.imagePath);
                item.data = bs;
                GGPlatform.GGShareToFacebook(T.mGlobalActivityUpToDate, item,
                    new IMSDKGGPluginCallback(listener));
              }

              @Override
              public void onResult(IMSDKResult result) {
                listener.onResult(result);
              }

            };
            compressBitmap(bitmap, compressBitmapListener);
          } else {
            // A decode that reports a null bitmap ends here with (3, -1) and never reaches the
            // SDK.
            listener.onResult(new IMSDKResult(3, -1, "bitmap is null"));
          }
        } catch (Exception e) {
          IMLogger.e("unknown error " + e.getMessage());
          listener.onResult(new IMSDKResult(3, -1, e.getMessage()));
        }
      }

      @Override
      public void onResult(IMSDKResult result) {
        listener.onResult(result);
      }

    });
  }

  void sendLinkToFacebook(IMSDKFriendReqInfo info, final IMSDKResultListener listener, int scene,
      Object... extras) {
    parseJson(info.extraJson, "mediaTagName");
    String caption = parseJson(info.extraJson, "caption");
    FBPostItem item =
        new FBPostItem(info.title, caption, info.content, info.link, info.imagePath);
    // This callback applies the same flag mapping as IMSDKGGPluginCallback: SUCCESS gives (1, 1),
    // USER_CANCELLED gives (2, flag), any other flag gives (9999, flag). A callback object that is
    // not a PluginResult is reported as code 1.
    GGPlatform.GGSendLinkToFacebook(T.mGlobalActivityUpToDate, item,
        new GGPluginCallback() {
          @Override
          public void onPluginResult(Object o) {
            if (o instanceof PluginResult) {
              PluginResult ret = (PluginResult) o;
              IMSDKResult result = null;
              if (ret.flag == GGErrorCode.SUCCESS.getCode()) {
                result = new IMSDKResult(1, 1, ret.message);
              } else if (ret.flag == GGErrorCode.USER_CANCELLED.getCode()) {
                result = new IMSDKResult(2, ret.flag, ret.message);

              } else {
                result = new IMSDKResult(9999, ret.flag, ret.message);
              }
              listener.onResult(result);
            } else {
              listener.onResult(new IMSDKResult(1));
            }
          }
        });
  }

  void sendMessageToFacebook(IMSDKFriendReqInfo info, final IMSDKResultListener listener,
      int scene, Object... extras) {
    // Passes the request fields straight through; scene is not used by this call.
    GGPlatform.GGSendMessageToFacebook(T.mGlobalActivityUpToDate, info.title,
        info.content, info.link, info.imagePath, new IMSDKGGPluginCallback(listener));
  }

  void sendGameToSession(final IMSDKFriendReqInfo info, final IMSDKResultListener listener,
      final int scene, Object... extras) {
    // Only a session whose provider maps to "GRN_Gas" may send; any other provider, or no session,
    // ends in retByNotSupport.
    String channel = isPlatformSupport(info, "GRN_Gas");
    if (T.ckIsEmpty(channel)) {
      retByNotSupport(listener);
    } else {
      final String mediaTagName = parseJson(info.extraJson, "mediaTagName");

      // verify params
      if (T.ckIsEmpty(mediaTagName)) {
        listener.onResult(new IMSDKResult(11, 11, "mediaTagName in extraJson must not be empty"));
        return;
      }
      // Without thumbPath a text-only share is built at once; with one, the thumbnail is decoded
      // and PNG-encoded first and its bytes go into the builder's constructor.
      if (T.ckIsEmpty(info.thumbPath)) {
        GGTextShare.Builder textBuilder = new GGTextShare.Builder(Integer.valueOf(mAppId))
          .setTitle(info.title)
          .setScene(scene)
          .setDesc(info.content)
          .setMediaTag(mediaTagName)
          .setUrl(T.ckIsEmpty(info.link) ? "http://www.garena.sg/" : info.link);
        GGPlatform.GGSendGameToSession(T.mGlobalActivityUpToDate, textBuilder.build(),
            new IMSDKGGPluginCallback(listener));
      } else {
        handleBitmapPath(info.thumbPath, new IMSDKListener<Bitmap>() {

          @Override
          public void onNotify(Bitmap bitmap) {
            try {
              if (bitmap != null) {
                IMSDKListener<byte[]> compressBitmapListener = new IMSDKListener<byte[]>() {

                  @Override
                  public void onNotify(byte[] bitmapBytes) {
                    // Runs on the compressBitmap worker thread, so the builder and
                    // GGSendGameToSession are called off the caller's thread.
                    GGTextShare.Builder textBuilder =
                        new GGTextShare.Builder(bitmapBytes, Integer.valueOf(mAppId))
                        .setTitle(info.title)
                        .setScene(scene)
                        .setDesc(info.content)
                        .setMediaTag(mediaTagName)
                        .setUrl(T.ckIsEmpty(info.link) ? "http://www.garena.sg/" : info.link);
                    GGPlatform.GGSendGameToSession(T.mGlobalActivityUpToDate, textBuilder.build(),
                        new IMSDKGGPluginCallback(listener));
                  }

                  @Override
                  public void onResult(IMSDKResult result) {
                    listener.onResult(result);
                  }

                };
                compressBitmap(bitmap, compressBitmapListener);
              } else {
                listener.onResult(
                    new IMSDKResult(3, -1, "bitmap is null"));
              }
            } catch (Exception e) {
              IMLogger.e("unknown error " + e.getMessage());
              listener.onResult(new IMSDKResult(3, -1, e.getMessage()));
            }
          }

          @Override
          public void onResult(IMSDKResult result) {
            listener.onResult(result);
          }

        });
      }
    }
  }

  void sendToGameFriends(IMSDKFriendReqInfo info, final IMSDKResultListener listener,
      final int scene, Object... extras) {
    IMLogger.d("thumbPath:" + info.thumbPath);

    try {
      // Yields "" when extraJson has no fbObjectId key or is not valid JSON.
      String fbObjectId = parseJson(info.extraJson, "fbObjectId");
      ArrayList<String> tos = new ArrayList<String>();
      if (info.user != null) {
        // Splits on commas without trimming: "11,22" gives ["11", "22"], and "11, 22" keeps the
        // leading space in " 22". A null user leaves the list empty.
        String[] toArray = info.user.split(",");
        Collections.addAll(tos, toArray);
      }

      GGPlatform.GGSendToGameFriends(T.mGlobalActivityUpToDate, info.title, info.content,
          info.thumbPath, null, fbObjectId, tos, new IMSDKGGPluginCallback(listener));
    } catch (Exception e) {
      // Unlike most senders here, this catch checks for a null listener before reporting (3, -1).
      if (listener != null) {
        listener.onResult(new IMSDKResult(3, -1, e.getMessage()));
      }
    }
  }

  void sendLinkToSession(final IMSDKFriendReqInfo info, final IMSDKResultListener listener,
      final int scene, Object... extras) {
    // Sessions with either the Facebook or the Gas provider are accepted; the first matching tag
    // in this order is returned.
    String channel = isPlatformSupport(info, "GRN_FB", "GRN_Gas");
    if (T.ckIsEmpty(channel)) {
      retByNotSupport(listener);
    } else {
      String mediaTagName = parseJson(info.extraJson, "mediaTagName");
      String caption = parseJson(info.extraJson, "caption");
      // verify params
      if (T.ckIsEmpty(mediaTagName) || T.ckIsEmpty(caption)) {
        listener.onResult(new IMSDKResult(11, 11,
            "mediaTagName or caption in extraJson must not be empty"));
        return;
      }

      GGPlatform.GGSendLinkToSession(T.mGlobalActivityUpToDate, scene, mediaTagName,
          info.link, info.title, caption, info.content, info.thumbPath,
          new GGPlatform.ShareCallback() {
          @Override
          public void onPluginResult(ShareRet ret) {
            IMSDKResult result = null;
            if (ret.flag == GGErrorCode.SUCCESS.getCode()) {
              result = new IMSDKResult(1, 1, ret.desc);
            } else if (ret.flag == GGErrorCode.USER_CANCELLED.getCode()) {
              result = new IMSDKResult(2, ret.flag, ret.desc);
            } else {
              result = new IMSDKResult(9999, ret.flag, ret.desc);
            }
            listener.onResult(result);
          }
        });
    }
  }

  void sendMediaToSession(final IMSDKFriendReqInfo info, final IMSDKResultListener listener,
      final int scene, Object... extras) {
    // Only the Gas provider is accepted for media sends.
    String channel = isPlatformSupport(info, "GRN_Gas");
    if (T.ckIsEmpty(channel)) {
      retByNotSupport(listener);
    } else {
      // Not validated here: a missing key yields "" and that empty tag is still set on the
      // builder.
      String mediaTagName = parseJson(info.extraJson, "mediaTagName");
      GGPhotoShare.Builder builder =
          new GGPhotoShare.Builder(scene, info.imagePath, Integer.valueOf(mAppId));
      builder.setMediaTag(mediaTagName);
      builder.setMessageAction("");
      builder.setMessageExt(info.content);
      GGPlatform.GGSendMediaToSession(T.mGlobalActivityUpToDate, builder.build(),
          new IMSDKGGPluginCallback(listener));
    }
  }

  void sendImageToFBMessenger(final IMSDKFriendReqInfo info, final IMSDKResultListener listener,
      final int scene, Object... extras) {
    // Same decode-then-encode chain as shareToFacebook, but only the PNG bytes are sent, with no
    // title, text or link.
    handleBitmapPath(info.imagePath, new IMSDKListener<Bitmap>() {

      @Override
      public void onNotify(final Bitmap bitmap) {
        try {
          if (bitmap != null) {
            IMSDKListener<byte[]> compressBitmapListener = new IMSDKListener<byte[]>() {

              @Override
              public void onNotify(byte[] bs) {
                GGPlatform.GGSendImageToFBMessenger(T.mGlobalActivityUpToDate, bs,
                    new IMSDKGGPluginCallback(listener));
              }

              @Override
              public void onResult(IMSDKResult result) {
                listener.onResult(result);
              }
            };
            compressBitmap(bitmap, compressBitmapListener);
          } else {
            listener.onResult(new IMSDKResult(3, -1, "bitmap is null"));
          }
        } catch (Exception e) {
          IMLogger.e("unknown error " + e.getMessage());
          listener.onResult(new IMSDKResult(3, -1, e.getMessage()));
        }
      }

      @Override
      public void onResult(IMSDKResult result) {
        listener.onResult(result);
      }

    });
  }

  /**
   * Returns false when there is no current session; the provider enum is compared by identity.
   */
  boolean isCurrentSession(GGLoginSession.SessionProvider sessionProvider) {
    if ((GGLoginSession.getCurrentSession() != null)
        && (GGLoginSession.getCurrentSession().getSessionProvider() == sessionProvider)) {
      return true;
    }
    return false;
  }

  @Override
  public void share(IMSDKFriendReqInfo info, IMSDKResultListener listener, Object... extras) {
    IMLogger.d(info.toString());
    // Without a global activity the listener gets code 17 and no helper runs; a null listener
    // makes this a silent return.
    if (GarenaConst.isGlobalActivityNull()) {
      if (listener != null) {
        listener.onResult(new IMSDKResult(17));
      }
      return;
    }

    try {
      // Types 1, 3 and 5 go to text, link and image helpers with scene 1; any other type gets (7,
      // 7). The catch covers only synchronous failures; errors raised later in SDK callbacks or
      // worker threads reach the listener through those paths instead.
      switch (info.type) {
        case 1:
          sendText(info, listener, 1);
          break;
        case 3:
          shareLink(info, listener, 1);
          break;
        case 5:
          shareImage(info, listener, 1);
          break;
        default:
          returnByError(listener, 7,
              7, "no supported share type : " + info.type);
          break;
      }
    } catch (Exception e) {
      // The stat event is sent before the listener is told, and the listener receives (3, 0,
      // message).
      mSTBuilder.setMethod("share").setResult("error " + e.getMessage()).create().reportEvent();
      if (listener != null) {
        listener.onResult(new IMSDKResult(3, 0, e.getMessage()));
      }
    }

  }

  @Override
  public void sendMessage(IMSDKFriendReqInfo info, IMSDKResultListener listener, Object... extras) {
    IMLogger.d(info.toString());
    if (GarenaConst.isGlobalActivityNull()) {
      if (listener != null) {
        listener.onResult(new IMSDKResult(17));
      }
      return;
    }
    try {
      // Type 0 sends silently to game friends; types 1, 3 and 5 use scene 0, unlike share's scene
      // 1.
      switch (info.type) {
        case 0:
          sendTextSilence(info, listener);
          break;
        case 1:
          sendText(info, listener, 0);
          break;
        case 3:
          sendLink(info, listener, 0);
          break;
        case 5:
          sendImage(info, listener, 0);
          break;
        default:
          returnByError(listener, 7,
              7,
              "no supported message type : " + info.type);
          break;
      }
    } catch (Exception e) {
      // As in share, the listener, if present, receives (3, 0, message) after the stat event.
      mSTBuilder.setMethod("sendMessage").setResult("error " + e.getMessage()).create()
          .reportEvent();
      if (listener != null) {
        listener.onResult(new IMSDKResult(3, 0, e.getMessage()));
      }
    }
  }

  private void shareLink(IMSDKFriendReqInfo info, IMSDKResultListener listener, int scene) {
    // check info.link
    if (T.ckIsEmpty(info.link) || (!info.link.startsWith("https") && !info.link.startsWith("http"))) {
      listener.onResult(new IMSDKResult(11,
          11, "info.link must start with http or https"));
      return;
    }
    String shareType = parseJson(info.extraJson, "shareType");
    // "GRN_LN" wins over everything else. Because && binds tighter than ||, the next test reads
    // (shareType is "GRN_FB") or (the session is Facebook); when both fail, sendLink repeats that
    // same test, so it continues to sendLinkToSession.
    if ("GRN_LN".equals(shareType)) {
      shareToLine(LinePostItem.PostType.TEXT_LINK, info, listener);
    } else if (!T.ckIsEmpty(shareType) && "GRN_FB".equals(shareType) || this.isCurrentSession(GGLoginSession.SessionProvider.FACEBOOK)) {
      sendLinkToFacebook(info, listener, scene);
    } else {
      sendLink(info, listener, scene);
    }
  }

  private void shareImage(IMSDKFriendReqInfo info, IMSDKResultListener listener, int scene) {
    // check info.imagePath
    if (T.ckIsEmpty(info.imagePath)) {
      listener.onResult(new IMSDKResult(11,
          11, "imagePath is empty"));
      return;
    }
    // An imagePath that is not an existing file is treated as a Uri and replaced in the caller's
    // info object by the resolved path, which is null when handleImageOnKitKat matches no case.
    if ((FileUtils.isFileExist(info.imagePath) == false) && !T.ckIsEmpty(info.imagePath) && (Uri.parse(info.imagePath) != null)) {
      info.imagePath = handleImageOnKitKat(Uri.parse(info.imagePath));
    }
    String shareType = parseJson(info.extraJson, "shareType");
    if ("GRN_LN".equals(shareType)) {
      shareToLine(LinePostItem.PostType.IMAGE, info, listener);
    } else if (!T.ckIsEmpty(shareType) && "GRN_FB".equals(shareType) || this.isCurrentSession(GGLoginSession.SessionProvider.FACEBOOK)) {
      shareToFacebook(info, listener, scene);
    } else {
      // Reached only when the shareType and Facebook-session test fails, so sendImage's identical
      // test also fails and it goes to sendMediaToSession, here with scene 1.
      sendImage(info, listener, 1);
    }
  }

  private void sendTextSilence(IMSDKFriendReqInfo info, IMSDKResultListener listener) {
    // Scene -1 is passed, but sendToGameFriends does not use its scene.
    sendToGameFriends(info, listener, -1);
  }

  private void sendText(IMSDKFriendReqInfo info, IMSDKResultListener listener, int scene) {
    // Text from both share and sendMessage ends in sendGameToSession; only the scene differs.
    sendGameToSession(info, listener, scene);
  }

  private void sendLink(IMSDKFriendReqInfo info, IMSDKResultListener listener, int scene) {
    // Repeats shareLink's prefix check because sendMessage calls this method directly.
    if (T.ckIsEmpty(info.link) || (!info.link.startsWith("https") && !info.link.startsWith("http"))) {
      listener.onResult(new IMSDKResult(11,
          11, "info.link must start with http or https"));
      return;
    }
    String shareType = parseJson(info.extraJson, "shareType");
    // An explicit "GRN_FB" shareType or a Facebook session sends through Messenger; otherwise the
    // link goes to the session share, which itself accepts only Facebook or Gas providers.
    if (!T.ckIsEmpty(shareType) && "GRN_FB".equals(shareType) || this.isCurrentSession(GGLoginSession.SessionProvider.FACEBOOK)) {
      sendMessageToFacebook(info, listener, scene);
    } else {
      sendLinkToSession(info, listener, scene);
    }
  }

  private void sendImage(IMSDKFriendReqInfo info, IMSDKResultListener listener, int scene) {
    // check info.imagePath
    if (T.ckIsEmpty(info.imagePath)) {
      listener.onResult(new IMSDKResult(11,
          11, "imagePath is empty"));
      return;
    }
    // Same Uri resolution as shareImage; when shareImage has already resolved the path it is now a
    // file path, so the test normally fails and nothing changes.
    if ((FileUtils.isFileExist(info.imagePath) == false) && !T.ckIsEmpty(info.imagePath) && (Uri.parse(info.imagePath) != null)) {
      info.imagePath = handleImageOnKitKat(Uri.parse(info.imagePath));
    }
    String shareType = parseJson(info.extraJson, "shareType");
    if (!T.ckIsEmpty(shareType) && "GRN_FB".equals(shareType) || isCurrentSession(GGLoginSession.SessionProvider.FACEBOOK)) {
      sendImageToFBMessenger(info, listener, scene);
    } else {
      sendMediaToSession(info, listener, scene);
    }
  }

  void shareToLine(LinePostItem.PostType postType, IMSDKFriendReqInfo info,
      final IMSDKResultListener listener) {
    IMLogger.d("share to line is starting...");
    // Unlike the other helpers, this method checks info for null and repeats the activity check,
    // with messages naming the problem.
    if (info == null) {
      listener.onResult(new IMSDKResult(11, -1,
          "info is null"));
      return;
    }
    if (GarenaConst.isGlobalActivityNull()) {
      listener.onResult(new IMSDKResult(17, -1,
          "global activity should be initialized"));
      return;
    }

    LinePostItem item = null;
    // A text link post carries info.content and info.link; an image post carries only imagePath.
    // Any other post type gets (7, -1) without calling the SDK.
    if (postType == LinePostItem.PostType.TEXT_LINK) {
      IMLogger.d("share link to line, link is " + info.link);
      item =
          new LinePostItem.Builder(LinePostItem.PostType.TEXT_LINK).message(info.content)
              .link(info.link).build();
    } else if (postType == LinePostItem.PostType.IMAGE) {
      IMLogger.d("share image to line, image path is： " + info.imagePath);
      item =
          new LinePostItem.Builder(postType).imagePath(info.imagePath).build();
    } else {
      listener.onResult(new IMSDKResult(7, -1,
          postType.name() + " is not support now"));
      return;
    }
    GGPlatform.GGShareToLine(T.mGlobalActivityUpToDate, item,
        new GGPluginCallback<PluginResult>() {
          @Override
          public void onPluginResult(PluginResult pluginResult) {
            if (pluginResult == null) {
              listener.onResult(new IMSDKResult(9999, -1,
                  "Garena returns null"));
              return;
            }
            IMSDKResult result = null;
            // Extends the usual flag mapping with APP_NOT_INSTALLED, mapped to code 15; a null
            // pluginResult gives (9999, -1).
            if (pluginResult.flag == GGErrorCode.SUCCESS.getCode()) {
              result =
                  new IMSDKResult(1, 1,
                      pluginResult.message);
            } else if (pluginResult.flag == GGErrorCode.USER_CANCELLED.getCode()) {
              result =
                  new IMSDKResult(2, pluginResult.flag,
                      pluginResult.message);
            } else if (pluginResult.flag == GGErrorCode.APP_NOT_INSTALLED.getCode()) {
              result =
                  new IMSDKResult(15, pluginResult.flag,
                      pluginResult.message);
            } else {
              result =
                  new IMSDKResult(9999, pluginResult.flag,
                      pluginResult.message);
            }
            listener.onResult(result);
          }
        });
  }

  private void retByNotSupport(IMSDKResultListener listener) {
    // No session gives (10, 10); a session with an unsupported provider gives (7, 7) with the
    // provider's enum name. A null listener only logs.
    if (listener != null) {
      GGLoginSession currentSession = GGLoginSession.getCurrentSession();
      if (currentSession == null) {
        listener.onResult(new IMSDKResult(10,
            10, "garena current session is null"));
      } else {
        listener.onResult(new IMSDKResult(7,
            7, "not support "
                + currentSession.getSessionProvider().name()));
      }
    } else {
      IMLogger.e("garena friend listener is null");
    }
  }

  /**
   * Returns the first tag in chs equal to the current provider's tag, or "" when info or the
   * session is null or nothing matches. With a Facebook session and chs ("GRN_FB", "GRN_Gas") the
   * result is "GRN_FB"; with a guest session it is "".
   */
  private String isPlatformSupport(IMSDKFriendReqInfo info, String... chs) {
    String channel = "";
    if (info != null) {
      GGLoginSession currentSession = GGLoginSession.getCurrentSession();
      if (currentSession != null) {
        GGLoginSession.SessionProvider provider = currentSession.getSessionProvider();
        for (String ch : chs) {
          if (mSessionWithChannel.get(provider).equals(ch)) {
            channel = ch;
            break;
          }
        }
      }
    } else {
      IMLogger.e("friend request info should not be null");
    }
    return channel;
  }

  private String parseJson(String json, String param) {
    try {
      // Missing key, malformed JSON and empty inputs all give "", so callers test only for
      // emptiness. For {"caption":"hi"} and key "caption" the result is "hi".
      if (!T.ckIsEmpty(json) && !T.ckIsEmpty(param)) {
        JSONObject jo = new JSONObject(json);
        return jo.getString(param);
      }
    } catch (JSONException ignored) {
    }

    return "";
  }

  /**
   * A documents-provider media id like "image:42" gives id "42" and the selection "_id=42". A
   * downloads document id is a path after "raw:", a media-store id after "msf:", or else a
   * download id. A Uri matching none of these cases returns null.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private String handleImageOnKitKat(Uri uri) {
    String imagePath = null;
    // A document Uri from another authority matches neither branch and yields null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(mCurCtx, uri)) {
      String docId = DocumentsContract.getDocumentId(uri);
      if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
        String id = docId.split(":")[1]; // 解析出数字格式的id
        String selection = MediaStore.Images.Media._ID + "=" + id;
        imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
      } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
        if (docId.startsWith("raw:")) {
          imagePath = docId.substring(4);
        } else {
          // For "msf:123" the id 123 is appended to the external files Uri; any other id must be
          // numeric, because Long.valueOf throws on text such as "abc".
          Uri contentUri = docId.startsWith("msf:")
              ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                  Long.valueOf(docId.substring(4)))
              : ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                  Long.valueOf(docId));
          imagePath = getImagePath(contentUri, null);
        }
      }
    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
      // 如果是content类型的Uri，则使用普通方式处理
      imagePath = getImagePath(uri, null);
    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      // 如果是file类型的Uri，直接获取图片路径即可
      imagePath = uri.getPath();
    }
    return imagePath;
  }

  /**
   * Returns the DATA column of the first row, or null when the query gives no cursor, no rows or
   * no DATA column. The cursor is closed in each case.
   */
  private String getImagePath(Uri uri, String selection) {
    String path = null;
    // mCurCtx comes from the base class; the null projection asks for all columns so that DATA can
    // be looked up by name.
    Cursor cursor = mCurCtx.getContentResolver().query(uri, null, selection, null, null);
    if (cursor != null) {
      int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
      if (dataIndex >= 0 && cursor.moveToFirst()) {
        path = cursor.getString(dataIndex);
      }
      cursor.close();
    }
    return path;
  }

  /**
   * Adapts a GGPluginCallback to an IMSDKResultListener: SUCCESS maps to (1, 1), USER_CANCELLED to
   * (2, flag), any other flag to (9999, flag), and a null result to (3, -1), each with the SDK
   * message.
   */
  private class IMSDKGGPluginCallback implements GGPluginCallback<PluginResult> {

    IMSDKResultListener mListener;

    IMSDKGGPluginCallback(IMSDKResultListener listener) {
      this.mListener = listener;
    }

    @Override
    public void onPluginResult(PluginResult pluginResult) {
      if (pluginResult != null) {
        // The full result is logged before mapping, so flags that fall into the 9999 branch can
        // still be told apart in logs.
        IMLogger.d("status = " + pluginResult.status + ", " + "message = " + pluginResult.message
            + ", " + "flag = " + pluginResult.flag + ", " + "source = " + pluginResult.source);
        IMSDKResult result = null;
        if (pluginResult.flag == GGErrorCode.SUCCESS.getCode()) {
          result =
              new IMSDKResult(1, 1,
                  pluginResult.message);
        } else if (pluginResult.flag == GGErrorCode.USER_CANCELLED.getCode()) {
          result =
              new IMSDKResult(2, pluginResult.flag,
                  pluginResult.message);
        } else {
          result =
              new IMSDKResult(9999, pluginResult.flag,
                  pluginResult.message);
        }
        mListener.onResult(result);
      } else {
        mListener
        .onResult(new IMSDKResult(3, -1, "pluginResult is null"));
      }
    }
  }

  @Override
  public void handleLaunchData(Intent intent, IMSDKResultListener<IMSDKLaunchResult> listener) {
    IMLogger.d("GarenaFriend handleIntent");

    IMSDKLaunchResult result;
    // The bundle's media tag takes priority; the Uri is used only when that tag is missing or
    // empty.
    if(intent != null){
      Bundle bundle = intent.getBundleExtra("com.ixtefen.msdk.game_launch_bundle");
      Uri uri = intent.getData();

      String data;

      if(bundle != null && (data = bundle.getString("com.ixtefen.msdk.game_launch_media_tag")) != null && data.length() > 0){
        result = new IMSDKLaunchResult(1, 1);
        result.launchData = data;
        IMLogger.d("mediaTag is : " + data);
      }else if(uri != null && uri.getQueryParameterNames() != null){
        IMLogger.w("bundle is null or mediaTag is null, uri is not null");
        IMLogger.d("handle uri : " + uri.toString());
        JSONObject ret = new JSONObject();
        for(String param : uri.getQueryParameterNames()){
          try {
            // A failed put is logged and the loop goes on, so one bad parameter does not drop the
            // others.
            ret.put(param, uri.getQueryParameter(param));
          } catch (Exception e) {
            IMLogger.w("put uri parameter " + param + " failed : " + e.getMessage());
          }
          // The value of target_url is parsed as a Uri and its parameters are merged in too. An
          // outer a=1 with a target_url carrying b=2 yields keys a, target_url and b; a duplicate
          // key takes the value written last.
          if(param.equals(FB_MESSENGER_LAUNCH_KEY)){
            Uri targetUri = Uri.parse(uri.getQueryParameter(param));
            if(targetUri != null){
              for(String targetParam : targetUri.getQueryParameterNames()){
                try {
                  ret.put(targetParam, targetUri.getQueryParameter(targetParam));
                } catch (Exception e) {
                  IMLogger.w("put uri parameter " + param + " failed : " + e.getMessage());
                }
              }
            }
          }
        }
        result = new IMSDKLaunchResult(1, 1);
        result.launchData = ret.toString();
        // The raw Uri is returned as well, so callers can read parts of it that the query JSON
        // leaves out.
        result.launchUri = uri.toString();
      }else {
        // Neither a media tag nor a Uri gives code 11 with no launch data.
        result = new IMSDKLaunchResult(11);
      }
    }else {
      result = new IMSDKLaunchResult(11);
    }
    // Every branch sets result, so the listener is called exactly once; it is not null-checked.
    listener.onResult(result);

  }
}
