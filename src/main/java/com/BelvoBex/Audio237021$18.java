/*
 * Closes the progress dialog, calls access$5300 and access$5500, and fills the owner's info fields
 * from the item with blank tags. It then calls access$5100, marks track info shown and opens the
 * dialog.
 */
package com.BelvoBex;

final class Audio237021$18 implements Runnable {
	 final Audio237021  owner;
	 final AudioItem  item;

	Audio237021$18(Audio237021  oclass, AudioItem audioitem) {
		owner = oclass;
		item = audioitem ;
	}
 
	@Override
	public final void run() {
		owner.removeDialog(Audio237021.DIALOG_GETTING_TRACK_INFO);
		Audio237021.access$5300(owner);
		Audio237021.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audio237021.access$5100(owner);
		owner.trackInfoShown = true;
		owner.showDialog(Audio237021.DIALOG_SHOW_TRACK_INFO);

	}


}
