package quicktime.vr;

/**
 * Stand-in for QuickTime for Java's quicktime.vr.QTVRInstance: the view of a QuickTime VR
 * panorama. The stand-in opens no VR movies; it keeps the pan angle it is given.
 */
public class QTVRInstance {
	float panAngle;

	public void setPanAngle(float angle) {
		panAngle = angle;
	}
}
