/*
 * Adapts the platform InputContentInfo to ContentInfo. It is built either from a content URI, a
 * description and a link URI, or by casting an existing object. Each getter and requestPermission
 * forwards to that object.
 */
package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoImpl implements ContentInfo {

	public final InputContentInfo info;

	public InputContentInfoImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
		info = new InputContentInfo(contentUri, description, linkUri);
	}

    @Override
    public Object getInfo() {
        return info;
    }

    /**
     * The argument must be an InputContentInfo or the cast throws ClassCastException; null passes
     * through unchanged.
     */
    public InputContentInfoImpl(Object info) {
		this.info = (InputContentInfo) info;
	}

	@Override
	public Uri getContentUri() {
		return info.getContentUri();
	}

	@Override
	public ClipDescription getDescription() {
		return info.getDescription();
	}

	@Override
	public Uri getLinkUri() {
		return info.getLinkUri();
	}

	@Override
	public void requestPermission() {
		info.requestPermission();
	}
}
