/*
 * A Button whose background is a private Drawable that paints a balloon frame from stretched image
 * pieces and word-wraps up to seven text fields inside it. setText hands the fields to the
 * drawable and calls buildText, which measures them to size the balloon and stretch the edge
 * pieces; draw then paints the frame and the text top-down. The text-size and max-width setters
 * change the drawable's paints and wrap width, which buildText reads, so they should come before
 * setText for the computed size to match what is drawn. drawableStateChanged tints the frame when
 * the button is pressed or focused.
 */
package com.evleria.traffic.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.Button;

import com.evleria.traffic.R;

public class MapButton extends Button {

	//===========================================================
	// Fields
	//===========================================================
	private MapFocusDrawable	m_Background;
	//===========================================================
	// Constructors
	//===========================================================
	public MapButton(Context context) {
		super(context);
		m_Background = new MapFocusDrawable(context);
		this.setBackgroundDrawable(m_Background);
		// This passes an int[] and so calls the framework's Drawable.setState(int[]), not the int
		// overload below, so no tint is applied here.
		m_Background.setState(ENABLED_FOCUSED_SELECTED_STATE_SET);
	}
	
	/**
	 * Null fields are skipped both when measuring and when drawing, so each field is optional.
	 */
	public void setText(CharSequence title, CharSequence text, CharSequence snippet,
			CharSequence address, CharSequence tel, CharSequence city,
			CharSequence dist) {
		m_Background.m_Title = title;
		m_Background.m_Text = text;
		m_Background.m_Snippet = snippet;
		m_Background.m_Address = address;
		m_Background.m_Telephone = tel;
		m_Background.m_CityName = city;
		m_Background.m_DistName = dist;
		m_Background.buildText();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}
	
	public void setMaxWidth(int maxpixels)
	{
		super.setMaxWidth(maxpixels);
		// draw uses the new wrap width at once, but the balloon's size only follows it at the next
		// setText.
		m_Background.m_iMaxWidth = maxpixels;
	}
	
	public void setTitleTextSize(float data){
		// Affects only the drawable's title paint, not the Button's own text.
		m_Background.m_TitlePaint.setTextSize(data);
	}
	
	/**
	 * Sets both the Button's text size and the drawable's main-text paint.
	 */
	public void setTextSize(float data){
		super.setTextSize(data);
		m_Background.m_TextPaint.setTextSize(data);
	}
	
	public void setDiscriptionTextSize(float data){
		m_Background.m_DiscPaint.setTextSize(data);
	}
	
	
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressed and focused share STATE_PRESSED, so both give the same tint; invalidateSelf
		// makes the new tint show up.
		if (isPressed()) { //定义按钮被按下状态的背景.
			m_Background.setState(MapFocusDrawable.STATE_PRESSED);
		} else if (hasFocus()) {//定义按钮获得焦点状态的背景.
			m_Background.setState(MapFocusDrawable.STATE_PRESSED);
		} else {
			m_Background.setState(MapFocusDrawable.STATE_DEFAULT);
		}
		
		m_Background.invalidateSelf();
	}
	
	private static class MapFocusDrawable extends Drawable {
		
		//===========================================================
		// Constants
		//===========================================================
		public static final int STATE_DEFAULT = 0;
		public static final int STATE_PRESSED = 1;
		//===========================================================
		// Fields
		//===========================================================
		private CharSequence m_Address;
		private CharSequence m_CityName;
		private CharSequence m_DistName;
		private CharSequence m_Snippet;
		private CharSequence m_Telephone;
		private CharSequence m_Text;
		private CharSequence m_Title;
		private TextPaint m_TitlePaint = new TextPaint();
		private TextPaint m_TextPaint = new TextPaint();
		private TextPaint m_DiscPaint = new TextPaint();
		/**
		 * Wrap width used by breakText in drawing and row counting, and the upper clamp on the
		 * measured width in buildText.
		 */
		private int m_iMaxWidth = 300;
		/**
		 * Lower clamp on the measured width; after buildText adds 21 of padding, the narrowest
		 * balloon is 81.
		 */
		private int m_iMinWidth = 60;
		private float m_iWidth = m_iMinWidth;
		/**
		 * Frame height from buildText; getIntrinsicHeight reports it plus 9.
		 */
		private float m_iHeight = 0;
		private int m_iState = 0;
		private Drawable m_TextDivider=null;
		private Drawable m_Balloon_Left=null;
		private Drawable m_Balloon_Right=null;
		private Drawable m_Balloon_Upper=null;
		private Drawable m_Balloon_Lower=null;
		private Drawable m_Balloon_ll=null;
		private Drawable m_Balloon_lr=null;
		private Drawable m_Balloon_ul=null;
		private Drawable m_Balloon_ur=null;
		private Drawable m_Balloon_arrow=null;
		private Drawable m_Balloon_center=null;
		
		/**
		 * Vertical gap in pixels added after each wrapped row.
		 */
		private final static int TEXTSPACE = 4;
		
		//===========================================================
		// Constructors
		//===========================================================
		MapFocusDrawable( Context context )
		{
			m_TitlePaint.setAntiAlias(true);
			m_TitlePaint.setTextSize(20);
			m_TextPaint.setAntiAlias(true);
			m_TextPaint.setTextSize(22);
			m_DiscPaint.setAntiAlias(true);
			m_DiscPaint.setTextSize(16);
			
			m_TextDivider = context.getResources().getDrawable(R.drawable.divider_mapbutton);
			m_Balloon_Left = context.getResources().getDrawable(R.drawable.balloon_left);
			m_Balloon_Right= context.getResources().getDrawable(R.drawable.balloon_right);
			m_Balloon_Upper= context.getResources().getDrawable(R.drawable.balloon_upper);
			m_Balloon_Lower= context.getResources().getDrawable(R.drawable.balloon_lower);
			m_Balloon_ll= context.getResources().getDrawable(R.drawable.balloon_ll);
			m_Balloon_lr= context.getResources().getDrawable(R.drawable.balloon_lr);
			m_Balloon_ul= context.getResources().getDrawable(R.drawable.balloon_ul);
			m_Balloon_ur= context.getResources().getDrawable(R.drawable.balloon_ur);
			m_Balloon_arrow= context.getResources().getDrawable(R.drawable.balloon_arrow);
			m_Balloon_center= context.getResources().getDrawable(R.drawable.balloon_center);
			
			// Corners and arrow keep these half-size bounds; the edge and center pieces are
			// re-bounded in buildText, and m_Balloon_center gets bounds only there.
			m_Balloon_Left.setBounds( 0,0, m_Balloon_Left.getIntrinsicWidth()/2, m_Balloon_Left.getIntrinsicHeight()/2);
			m_Balloon_Right.setBounds( 0,0, m_Balloon_Right.getIntrinsicWidth()/2, m_Balloon_Right.getIntrinsicHeight()/2);
			m_Balloon_Upper.setBounds( 0,0, m_Balloon_Upper.getIntrinsicWidth()/2, m_Balloon_Upper.getIntrinsicHeight()/2);
			m_Balloon_Lower.setBounds( 0,0, m_Balloon_Lower.getIntrinsicWidth()/2, m_Balloon_Lower.getIntrinsicHeight()/2);
			m_Balloon_ll.setBounds( 0,0, m_Balloon_ll.getIntrinsicWidth()/2, m_Balloon_ll.getIntrinsicHeight()/2);
			m_Balloon_lr.setBounds( 0,0, m_Balloon_lr.getIntrinsicWidth()/2, m_Balloon_lr.getIntrinsicHeight()/2);
			m_Balloon_ul.setBounds( 0,0, m_Balloon_ul.getIntrinsicWidth()/2, m_Balloon_ul.getIntrinsicHeight()/2);
			m_Balloon_ur.setBounds( 0,0, m_Balloon_ur.getIntrinsicWidth()/2, m_Balloon_ur.getIntrinsicHeight()/2);
			m_Balloon_arrow.setBounds( 0,0, m_Balloon_arrow.getIntrinsicWidth()/2, m_Balloon_arrow.getIntrinsicHeight()/2);
			
		}

		@Override
		public void draw(Canvas canvas) {
			// Center first, then frame pieces over it, so edges and corners overlap the fill. The
			// arrow's x uses a quarter of its intrinsic width because it is drawn at half size:
			// width 200 and arrow intrinsic 40 put its 20 px across x 90 to 110.
			this.drawAt(canvas, m_Balloon_center, m_Balloon_Left.getIntrinsicWidth()/2, m_Balloon_Upper.getIntrinsicHeight()/2);
			this.drawAt(canvas, m_Balloon_ul, 0,0);
			this.drawAt(canvas, m_Balloon_Left, 0, m_Balloon_Upper.getIntrinsicHeight()/2);
			this.drawAt(canvas, m_Balloon_ll, 0, m_iHeight-m_Balloon_ll.getIntrinsicHeight()/2 );
			this.drawAt(canvas, m_Balloon_Upper, m_Balloon_Left.getIntrinsicWidth()/2,0);
			this.drawAt(canvas, m_Balloon_Lower, m_Balloon_Left.getIntrinsicWidth()/2, m_iHeight-m_Balloon_Lower.getIntrinsicHeight()/2 );
			this.drawAt(canvas, m_Balloon_ur, m_iWidth-m_Balloon_ur.getIntrinsicWidth()/2,0 );
			this.drawAt(canvas, m_Balloon_Right, m_iWidth-m_Balloon_Right.getIntrinsicWidth()/2,m_Balloon_Upper.getIntrinsicHeight()/2 );
			this.drawAt(canvas, m_Balloon_lr, m_iWidth-m_Balloon_lr.getIntrinsicWidth()/2, m_iHeight-m_Balloon_lr.getIntrinsicHeight()/2 );
			this.drawAt(canvas, m_Balloon_arrow, m_iWidth/2-m_Balloon_arrow.getIntrinsicWidth()/4, m_iHeight-m_Balloon_Lower.getIntrinsicHeight()/2 );

			// Each drawTextWithPaint call returns the y where the next field starts.
			int iTextStartY = 10;
			iTextStartY = this.drawTextWithPaint(canvas, m_Title, m_TitlePaint, iTextStartY);
			if(m_Title != null)//如果存在标题时绘制分割线
			{
				// The 3 px step after the divider matches the 3 buildText adds when a title
				// exists.
				this.drawAt(canvas, m_TextDivider, 0, iTextStartY);
				iTextStartY+=3;
			}
			iTextStartY = this.drawTextWithPaint(canvas, m_Text, m_TextPaint, iTextStartY);
			iTextStartY = this.drawTextWithPaint(canvas, m_Snippet, m_DiscPaint, iTextStartY);
			iTextStartY = this.drawTextWithPaint(canvas, m_Address, m_DiscPaint, iTextStartY);
			iTextStartY = this.drawTextWithPaint(canvas, m_Telephone, m_DiscPaint, iTextStartY);
			iTextStartY = this.drawTextWithPaint(canvas, m_CityName, m_DiscPaint, iTextStartY);
			this.drawTextWithPaint(canvas, m_DistName, m_DiscPaint, iTextStartY);
		}
		
		//===========================================================
		// Methods
		//===========================================================
		private void drawAt(Canvas canvas, Drawable drawable, float x, float y)
		{
			// save/restore keeps the translate from shifting later pieces, since every piece's
			// bounds start at the origin.
			canvas.save();
			canvas.translate(x, y);
			drawable.draw(canvas);
			canvas.restore();
		}
		
		private int drawTextWithPaint(Canvas canvas, CharSequence text, TextPaint paint, int starty)
		{
			int linestart = 0;
			int lineend = 0;
			//逐行绘制文字
			if(text != null)
			{
				for( ;linestart<text.length() ; )
				{
						// breakText counts how many characters fit in m_iMaxWidth from linestart.
						// Each row is drawn at x 10 with its baseline one text size below starty;
						// with size 22 from y 10 the baseline is 32 and the next row starts at 36.
						int iCharilen = paint.breakText(text, linestart, text.length(), true, m_iMaxWidth, null);
						lineend = linestart+iCharilen;
						canvas.drawText(text, linestart, lineend, 10, starty+paint.getTextSize() , paint);
						starty += paint.getTextSize() + TEXTSPACE;
						linestart = lineend;
				}
			}
			return starty;
		}
		
		/**
		 * Same breaking loop as drawTextWithPaint without drawing, so buildText's height matches
		 * the rows actually drawn.
		 */
		private int getRowsCount(TextPaint paint, CharSequence text)
		{
			int linestart = 0;
			int lineend = 0;
			int cnt = 0;
			//获取文本行数
			if(text != null)
			{
				for( ;linestart<text.length() ; )
				{
						int iCharilen = paint.breakText(text, linestart, text.length(), true, m_iMaxWidth, null);
						lineend = linestart+iCharilen;
						linestart = lineend;
						cnt++;
				}
			}
			return cnt;
		}
		
		@Override
		public int getOpacity() {
			return 0;
		}

		/**
		 * Alpha and color filter requests on the whole drawable are ignored; tinting goes only
		 * through setState(int).
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		/**
		 * int overload separate from Drawable.setState(int[]); it multiplies every piece, center
		 * included, by one opaque color, or clears the filters.
		 */
		public void setState( int stat )
		{
			m_iState = stat;
			
			switch( m_iState )
			{
			case STATE_PRESSED:
				m_Balloon_Left.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_Right.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_Upper.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_Lower.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_ll.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_lr.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_ul.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_ur.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_arrow.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				m_Balloon_center.setColorFilter(Color.argb(0xff, 0xff, 0xc7, 0x00), PorterDuff.Mode.MULTIPLY);
				break;
			// Any unknown state value falls through to the untinted look.
			case STATE_DEFAULT:
			default:
				m_Balloon_Left.clearColorFilter();
				m_Balloon_Right.clearColorFilter();
				m_Balloon_Upper.clearColorFilter();
				m_Balloon_Lower.clearColorFilter();
				m_Balloon_ll.clearColorFilter();
				m_Balloon_lr.clearColorFilter();
				m_Balloon_ul.clearColorFilter();
				m_Balloon_ur.clearColorFilter();
				m_Balloon_arrow.clearColorFilter();
				m_Balloon_center.clearColorFilter();
				break;
			}
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getIntrinsicWidth()
		{
			// Rounds the float width up so the reported size never cuts off the last fractional
			// pixel.
			return (int)Math.ceil(m_iWidth);
		}

		@Override
		public int getIntrinsicHeight()
		{
			return (int)Math.ceil(m_iHeight)+9;
		}

		/**
		 * Width is the widest measured line, clamped to [m_iMinWidth, m_iMaxWidth]. Each field
		 * adds rows × (text size + TEXTSPACE), its rows broken as drawTextWithPaint breaks them.
		 * For example, a 150 px title and a 420 px text give a width of 300. The title then takes
		 * 1 row × (20 + 4) = 24 px.
		 */
		private void buildText() {
			m_iWidth = 0;
			m_iHeight = 0;
			float titlewidth = 0;
			if(m_Title != null)
			{
				// measureText takes each field as one unbroken line, so any field longer than
				// m_iMaxWidth makes the width clamp to the maximum.
				titlewidth = m_TitlePaint.measureText(m_Title.toString() );
			}
			float textwidth = 0;
			if(m_Text != null)
			{
				textwidth = m_TextPaint.measureText(m_Text.toString() );
			}
			float snippetwidth = 0;
			if(m_Snippet != null)
			{
				snippetwidth = m_DiscPaint.measureText(m_Snippet.toString() );
			}
			float addresswidth = 0;
			if(m_Address != null)
			{
				addresswidth = m_DiscPaint.measureText(m_Address.toString() );
			}
			float telephonewidth = 0;
			if(m_Telephone != null)
			{
				telephonewidth = m_DiscPaint.measureText(m_Telephone.toString() );
			}
			float citywidth = 0;
			if(m_CityName != null)
			{
				citywidth = m_DiscPaint.measureText(m_CityName.toString() );
			}
			float distwidth = 0;
			if(m_DistName != null)
			{
				distwidth = m_DiscPaint.measureText(m_DistName.toString() );
			}
			m_iWidth = titlewidth;
			if(m_iWidth < textwidth)
				m_iWidth = textwidth;
			if(m_iWidth < snippetwidth)
				m_iWidth = snippetwidth;
			if(m_iWidth < addresswidth)
				m_iWidth = addresswidth;
			if(m_iWidth < telephonewidth)
				m_iWidth = telephonewidth;
			if(m_iWidth < citywidth)
				m_iWidth = citywidth;
			if(m_iWidth < distwidth)
				m_iWidth = distwidth;
			if(m_iWidth > m_iMaxWidth)
				m_iWidth = m_iMaxWidth;
			if(m_iWidth < m_iMinWidth)
				m_iWidth = m_iMinWidth;
			
			//计算总高度
			m_iHeight += this.getRowsCount(m_TitlePaint, m_Title) * (m_TitlePaint.getTextSize()+TEXTSPACE);
			int rowscnt = this.getRowsCount(m_TextPaint, m_Text);
			m_iHeight += rowscnt * (m_TextPaint.getTextSize()+TEXTSPACE);
			m_iHeight += this.getRowsCount(m_DiscPaint, m_Snippet) * (m_DiscPaint.getTextSize()+TEXTSPACE);
			m_iHeight += this.getRowsCount(m_DiscPaint, m_Address) * (m_DiscPaint.getTextSize()+TEXTSPACE);
			m_iHeight += this.getRowsCount(m_DiscPaint, m_Telephone) * (m_DiscPaint.getTextSize()+TEXTSPACE);
			m_iHeight += this.getRowsCount(m_DiscPaint, m_CityName) * (m_DiscPaint.getTextSize()+TEXTSPACE);
			m_iHeight += this.getRowsCount(m_DiscPaint, m_DistName) * (m_DiscPaint.getTextSize()+TEXTSPACE);
			// Fixed padding for the frame around the text; the extra 3 for a title pays for the
			// divider step in draw.
			m_iWidth+=21;
			m_iHeight+=22;
			if( m_Title != null )
			{
				m_iHeight += 3;
			}
			
			// Edges and center are stretched between the half-size corners with 1 px of overlap:
			// height 100 and upper intrinsic 20 make the side pieces 81 tall from y 10, reaching
			// 91, while the lower edge starts at 90.
			m_Balloon_Left.setBounds( 0,0, m_Balloon_Left.getIntrinsicWidth()/2, (int)m_iHeight-m_Balloon_Upper.getIntrinsicHeight()+1);
			m_Balloon_Right.setBounds( 0,0, m_Balloon_Right.getIntrinsicWidth()/2, (int)m_iHeight-m_Balloon_Upper.getIntrinsicHeight()+1);
			// Widths follow the same rule: width 200 and right-piece intrinsic 20 give top, bottom
			// and center 181 px.
			m_Balloon_Upper.setBounds( 0,0, (int)m_iWidth-m_Balloon_Right.getIntrinsicWidth()+1, m_Balloon_Upper.getIntrinsicHeight()/2);
			m_Balloon_Lower.setBounds( 0,0, (int)m_iWidth-m_Balloon_Right.getIntrinsicWidth()+1, m_Balloon_Lower.getIntrinsicHeight()/2);
			m_Balloon_center.setBounds( 0,0, (int)m_iWidth-m_Balloon_Right.getIntrinsicWidth()+1, (int)m_iHeight-m_Balloon_Upper.getIntrinsicHeight()+1);
			// The divider spans the full balloon width at its own intrinsic height.
			m_TextDivider.setBounds(0, 0, (int)m_iWidth, m_TextDivider.getIntrinsicHeight());
		}
	}
}
