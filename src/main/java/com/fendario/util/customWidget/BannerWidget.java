/*
 * Inflates a title-bar layout into itself and keeps its child views in fields. The three-argument
 * constructor, which the other two constructors delegate to, sets those views up once from
 * styleable attributes. The getters and setters only read or replace the field references, so a
 * setter does not change what the inflated layout shows. backColor is only stored and returned.
 */
package com.fendario.util.customWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendario.hawk.R;

/**
 * Title bar with a back image, a title, a right button, a save image, an optional spinner and a
 * balancing image. These come from the BannerWidget styleable attributes.
 */
public class BannerWidget extends LinearLayout {
	private ImageView imageId;

	private TextView bannerTitle;

	private Button editButton;

	private ImageView save;

	private TextView spinnerTitle;

	private Spinner spinner;

	private int backColor;

	private ImageView balanceImg;
	
	
	public BannerWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BannerWidget(Context context) {
		this(context, null);
	}

	public ImageView getImageId() {
		return imageId;
	}

	public void setImageId(ImageView imageId) {
		this.imageId = imageId;
	}

	public TextView getBannerTitle() {
		return bannerTitle;
	}

	public void setBannerTitle(TextView bannerTitle) {
		this.bannerTitle = bannerTitle;
	}

	public Button getEditButton() {
		return editButton;
	}

	public void setEditButton(Button editButton) {
		this.editButton = editButton;
	}

	public ImageView getSave() {
		return save;
	}

	public void setSave(ImageView save) {
		this.save = save;
	}

	public TextView getSpinnerTitle() {
		return spinnerTitle;
	}

	public void setSpinnerTitle(TextView spinnerTitle) {
		this.spinnerTitle = spinnerTitle;
	}

	public Spinner getSpinner() {
		return spinner;
	}

	public void setSpinner(Spinner spinner) {
		this.spinner = spinner;
	}

	public int getbackColor() {
		return backColor;
	}

	public void setbackColor(int backColor) {
		this.backColor = backColor;
	}

	public BannerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attaching the layout to this view is what lets the findViewById calls below find the
		// children.
		LayoutInflater.from(context).inflate(R.layout.frame_bannertitle, this,
				true);
		imageId = findViewById(R.id.backId);

		balanceImg = findViewById(R.id.balanceImg);
		bannerTitle = findViewById(R.id.bannerTitle);

		editButton = findViewById(R.id.editButton);

		save = findViewById(R.id.save);

		spinnerTitle = findViewById(R.id.spinnerTitle);

		spinner = findViewById(R.id.spinner);

		// With the one-argument constructor attrs is null, so every attribute read below falls
		// back to its default.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.BannerWidget);
		boolean isSpinnerShow;
		boolean isfirst = true;
		/**
		 * ----------banner控件初始化
		 * 
		 * **/
		Drawable imgDrawable = mTypedArray
				.getDrawable(R.styleable.BannerWidget_bannerBackImage);
		imageId.setImageDrawable(imgDrawable);
		// The value read here is always overwritten by the right-button step, so it never decides
		// balanceImg.
		isfirst = mTypedArray
				.getBoolean(R.styleable.BannerWidget_bannerTitleShow, true);
		// A false bannerTitleShow makes the title INVISIBLE rather than GONE, so it still takes up
		// its space.
		if (isfirst) {
			String text = mTypedArray
					.getString(R.styleable.BannerWidget_bannerTitleText);
			bannerTitle.setText(text);
		} else {
			bannerTitle.setVisibility(View.INVISIBLE);
			isfirst = false;
		}
		boolean isShow = mTypedArray
				.getBoolean(R.styleable.BannerWidget_bannerRightShow, true);
		// From here isfirst tracks whether anything on the right is shown. A shown right button
		// sets it false, a hidden one resets it to true, and a shown save image or spinner sets it
		// false again. For example, with bannerRightShow false and bannerSaveShow true, isfirst
		// goes true and then false, and balanceImg is hidden.
		if (isShow) {
			String text_right = mTypedArray
					.getString(R.styleable.BannerWidget_bannerRightText);
			editButton.setText(text_right);
			isfirst = false;
		} else {
			editButton.setVisibility(View.GONE);
			isfirst = true;
		}
		isShow = mTypedArray
				.getBoolean(R.styleable.BannerWidget_bannerSaveShow, true);
		if (isShow) {
			// If bannerSaveImage is not set, getDrawable gives null and the image is cleared even
			// though the view stays visible.
			imgDrawable = mTypedArray
					.getDrawable(R.styleable.BannerWidget_bannerSaveImage);
			save.setImageDrawable(imgDrawable);
			isfirst = false;
		} else {
			save.setVisibility(View.GONE);

		}

		// title和Spinner
		isSpinnerShow = mTypedArray
				.getBoolean(R.styleable.BannerWidget_bannerSpinnerShow, false);
		if (!isSpinnerShow) {
			spinnerTitle.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		} else {
			isfirst = false;
		}
		// balanceImg stays only when the right button, image and spinner are all hidden
		if (!isfirst) {

			balanceImg.setVisibility(View.GONE);
		}
		// Recycling must come after the last attribute read, because a recycled TypedArray may not
		// be read again.
		mTypedArray.recycle();
	}

}
