/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app448512;

import android.widget.Toast;

final class Radio88684ErrorRunnable implements Runnable
{
	final Radio88684 owner;

	Radio88684ErrorRunnable(final Radio88684 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
