package fentara.me.vpn.items;

/**
 * A membership plan; amount "0.00" is the free plan, term_c is "D", "M" or "Y".
 */
public class Plans {
	private int idvpn;
	private String title;
	private String amount;
	private int term;
	private String term_c;

	public Plans(int idvpn, String title, String amount, int term, String term_c) {
		this.idvpn = idvpn;
		this.title = title;
		this.amount = amount;
		this.term = term;
		this.term_c = term_c;
	}

	public int getIdvpn() {
		return idvpn;
	}

	public String getTitle() {
		return title;
	}

	public String getAmount() {
		return amount;
	}

	public int getTerm() {
		return term;
	}

	public String getTerm_c() {
		return term_c;
	}
}
