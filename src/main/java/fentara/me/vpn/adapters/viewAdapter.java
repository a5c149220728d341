/*
 * Feeds a ViewPager one inflated payment page per position, filling four text views from the same
 * index of each array.
 */
package fentara.me.vpn.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fentara.me.vpn.R;

/**
 * A page per payment showing its title, payment type, date and amount. The arrays are parallel;
 * entries left null are no payment.
 */
public class viewAdapter extends PagerAdapter {

	private final Context context;
	private final String[] title, payment_type, date, amount;

	public viewAdapter(Context context, String[] title, String[] payment_type, String[] date, String[] amount) {
		this.context = context;
		this.title = title;
		this.payment_type = payment_type;
		this.date = date;
		this.amount = amount;
	}

	@Override
	public int getCount() {
		// Counts up to the first null title, not the array length. Example: a title array {"A",
		// null} gives one page.
		int count = 0;
		while (count < title.length && title[count] != null)
			count++;
		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(context).inflate(R.layout.payment_page, container, false);
		((TextView) page.findViewById(R.id.tvPaymentTitle)).setText(title[position]);
		((TextView) page.findViewById(R.id.tvPaymentType)).setText(payment_type[position]);
		((TextView) page.findViewById(R.id.tvPaymentDate)).setText(date[position]);
		((TextView) page.findViewById(R.id.tvPaymentAmount)).setText("$" + amount[position]);
		// The pager needs the page added to the container here and returned as the key that
		// isViewFromObject and destroyItem receive later.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
