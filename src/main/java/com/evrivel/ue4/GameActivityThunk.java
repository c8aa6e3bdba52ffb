/*
 * Holds only callback interfaces; the private constructor stops it from being instantiated. UE4
 * keeps one static field per interface, set through its setters, and a later set replaces the
 * earlier listener. UE4.Log calls CMShowLogListener with the android.util.Log priority as
 * category, and onEngineInitFinish calls CMShowEngineInitFinishListener with the init result.
 */
package com.evrivel.ue4;

/** The host's listeners that the engine calls back through UE4's setters. */
public final class GameActivityThunk {
	private GameActivityThunk() {}

	public interface CMShowSendListener { boolean onCMShowSend(String command, byte[] data); }

	public interface CMShowReportListener {
		boolean onCMShowReportListener(String pageCode, String modeCode, String eventCode, Object paramsObject);
	}

	public interface CMShowProfileListener { int onCMShowGetProfile(); }

	public interface CMShowGetNetStatusListener { int onCMShowGetNetStatus(); }

	public interface CMShowEngineInitFinishListener { void onEngineInitFinish(boolean isSuccess); }

	public interface CMShowLogListener { void onCMShowLog(int category, String message); }

	public interface DressChangedListener { void onDressChanged(int costumeId, int errorCode); }

	public interface ZPlanMallStatusListener { void onAvatarSaved(); }

	public interface RecordFrameListener {
		void onRecordStart(int portraitId, int errorCode, String path);

		void onFrameTick(long timestampMs, int frameIndex);

		void onRecordEnd(int portraitId, int errorCode, String path);
	}

	public interface RequestLeaveAvatarShowListener { void onRequestLeaveAvatarShow(); }

	public interface RequestShowFeedbackListener { void onRequestShowFeedback(); }
}
