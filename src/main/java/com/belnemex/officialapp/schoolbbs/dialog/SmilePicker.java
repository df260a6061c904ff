/*
 * A popup window that pages a grid of smiles and edits a given EditText with them. Building it
 * inflates the layout, makes the names ee_1 to ee_N, and splits them into pages of 15 grids inside
 * a pager. Tapping a grid item reads the SmileUtils static field with that name and appends the
 * rendered smile if it fits under the length cap. The delete item and a delete editor action both
 * remove the smile token or the single character before the cursor.
 */
package com.belnemex.officialapp.schoolbbs.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.widget.CustomGridView;
import com.belnemex.officialapp.common.widget.CustomViewPager;
import com.belnemex.officialapp.schoolbbs.adapter.ExpressionAdapter;

import java.util.ArrayList;
import java.util.List;

public class SmilePicker extends PopupWindow {
	
	/**
	 * Grid items per page. fillPager and getGridChildView both slice by this value, so the page
	 * count and the page contents stay consistent.
	 */
	private final int COUNT_ONE_PAGE = 15;
	private final int MAX_LENTH		= Integer.MAX_VALUE;
	
	private Context mContext;
	
	private CustomViewPager mPager;
	
	private EditText mEditTextContent;
	
	/**
	 * Cap on total text length, checked before each insert. The two-argument constructor starts it
	 * at Integer.MAX_VALUE, and setMaxLenth lowers it.
	 */
	private int mMaxLength;

	public SmilePicker(Context context) {
		
		mContext = context;
		
		
		initView();
	}
	
	public SmilePicker(Context context, EditText content) {
		this(context);
		
		mEditTextContent = content;
		// An editor action whose id equals KEYCODE_DEL is handled as a delete and consumed by
		// returning true. Every other action returns false, so the editor still handles it.
		mEditTextContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				if (actionId == KeyEvent.KEYCODE_DEL) {
					deleteEditText();
					
					ret = true;
				}

				return ret;
			}
		});
		
		mMaxLength = MAX_LENTH;
	}

	public void setMaxLenth(int len) {
		mMaxLength = len;
	}
	
	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_popup_expression, null);

		setContentView(view);

		setAnimationStyle(android.R.style.Animation_Dialog);
		// 设置弹出窗体的宽
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可获得焦点
		setFocusable(true);
		// 设置弹出窗体的背景
		setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_popupwindow));

		// 点击窗体外部可关闭
		setOutsideTouchable(true);

		mPager = (CustomViewPager) view.findViewById(R.id.expression_pager);

		// reslist must be filled before fillPager runs, because each page takes its slice of names
		// from it.
		reslist = getExpressionRes(SmileUtils.getSmileCount());
		
		fillPager();
	}
	
	private void fillPager() {
		List<View> pageViews = new ArrayList<>();
		
		int totals = SmileUtils.getSmileCount();
		int size = 1;//当前页面数.从1开始
	
		// The do-while always builds at least one page, even when there are no smiles. Example: 35
		// smiles runs 35, 20, 5, then -10, giving three pages, the last holding 5.
		do {
			pageViews.add(getGridChildView(size++));
			totals -= COUNT_ONE_PAGE;
		} while (totals > 0);

		mPager.setAdapter(new CustomViewPager.CustomerViewPagerAdapter(pageViews));
	}
	
	private List<String> reslist;

	public List<String> getExpressionRes(int getSum) {
		
		final String fileNamePrefix = "ee_";
		
		List<String> reslist = new ArrayList<>();
		//表情名以ee_1开始;getSum是表情总数
		for (int x = 1; x <= getSum; x++) {
			String filename = fileNamePrefix + x;
			reslist.add(filename);
		}
		return reslist;

	}
	 
	
	/**
	 * 获取表情的gridview的子view
	 * 
	 * @param page 页码,从1开始
	 * @return 该页的表情视图
	 */
	private View getGridChildView(int page) {
		final ExpressionAdapter expressionAdapter;
		
		View view = View.inflate(mContext, R.layout.xysb_popup_expression_gridview,
				null);
		CustomGridView gv = (CustomGridView) view.findViewById(R.id.expression_gridview);
		// Page p covers indices (p-1)*15 up to min(p*15, size). For page 3 of 35 names, that is 30
		// up to 35.
		List<String> list = reslist.subList((page - 1) * COUNT_ONE_PAGE,
				Math.min(page * COUNT_ONE_PAGE, reslist.size()));	
		expressionAdapter = new ExpressionAdapter(mContext, 1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					if (filename != "delete_expression") {
						Class<?> clz = Class.forName("com.belnemex.officialapp.common.utils.SmileUtils");
						//对长度做了限定
						String Smile = (String) clz.getField(filename).get(null);
						int currentEidtLength = mEditTextContent.getText().toString().length();
						int nextSmileLength = Smile.length();
						// The cap compares raw string lengths. Example: with a cap of 140, 138
						// characters already typed and a 4-character smile, the total is 142, so
						// nothing is appended and nothing is shown to the user.
						if(currentEidtLength+nextSmileLength <= mMaxLength){
							mEditTextContent.append(SmileUtils.getSmiledText(mContext, Smile));
						}
						
					} else {// 删除文字或者表情
						deleteEditText();

					}
				} catch (Exception e) {
					Log.e("SmilePicker", "Cannot insert smile " + filename, e);
				}

			}
		});
		
		return view;
	}

	/**
	 * 从EditText中删除文字或者表情
	 */
	private void deleteEditText() {
		if (!TextUtils.isEmpty(mEditTextContent.getText())) {
			//getSelectionStart()==getSelectionEnd()无选中.
			int selectionStart = mEditTextContent.getSelectionStart();
			// A cursor at position 0 has nothing before it to delete.
			if (selectionStart > 0) {
				String tempStr = mEditTextContent.getText().toString()
						.substring(0, selectionStart);
				// 删除的是表情
				int i = tempStr.lastIndexOf("[");
				if (i != -1) {
					//索引0-i : 字符串; 索引i - selectinStart : 表情字符串
					CharSequence cs = tempStr.substring(i, selectionStart);
					if (SmileUtils.containsKey(cs.toString()))
						mEditTextContent.getEditableText().delete(i, selectionStart);
					else
						mEditTextContent.getEditableText().delete(selectionStart - 1,
								selectionStart);
				} else {// 删除的是文字
					mEditTextContent.getEditableText().delete(selectionStart - 1,
							selectionStart);
				}
			}
		}
	}
}
