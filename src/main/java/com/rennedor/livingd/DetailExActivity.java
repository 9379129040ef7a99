/*
 * Keeps the detail screen and changes only reservations. Every override except reserve() just
 * calls the superclass, so the menu, page, share and clip behaviour is all inherited. reserve()
 * sends the same detailParams to the reserve screen with options instead of the plain one.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DetailExActivity extends DetailActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// SNS share
	protected void shareLine() {
		super.shareLine();
	}

	protected void shareFacebook() {
		super.shareFacebook();
	}

	protected void shareTwitter() {
		super.shareTwitter();
	}

	// other
	protected void homepage() {
		super.homepage();
	}

	protected void mailer() {
		super.mailer();
	}

	/**
	 * Does not call super, so the plain reserve screen never opens from this class. The base
	 * WebViewClient's reserve: link reaches this override through dynamic dispatch.
	 */
	protected void reserve() {
		Intent intent = new Intent(getApplicationContext(), ReserveWithOptionsActivity.class);
		intent.putExtra("detailParams", this.detailParams);
		startActivity(intent);
	}

	protected void contact() {
		super.contact();
	}

	protected void appointment() {
		super.appointment();
	}

	protected void telephone() {
		super.telephone();
	}

	protected void map() {
		super.map();
	}

	protected void popupImage(String url) {
		super.popupImage(url);
	}

}
