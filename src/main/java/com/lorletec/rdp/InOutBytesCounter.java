/*
 * Keeps running totals of received and sent bytes as base-1024 digits, slots 0 to 3 holding
 * incoming bytes, KB, MB and GB and slots 4 to 7 the outgoing ones. Adding carries into higher
 * slots only once a slot reaches Integer.MAX_VALUE; formatting first normalises the slots below GB
 * under 1024 and then shows the highest non-zero unit with the next lower one as thousandths.
 */
package com.lorletec.rdp;

public class InOutBytesCounter {

	final String[] inStr = {"Bs ", "KBs", "MBs", "GBs"};

	final private int in=0, inGB=3, out=4, outGB=7;
	private long[] sumBytes = new long[8];
	
	public void setZero(){
		for (int ii=0; ii < sumBytes.length; ii++)
		  sumBytes[ii]=0;
	}

	public void incInBytes(int valueBytes){
		incBytes(valueBytes, in);
	}

	public void incOutBytes(int valueBytes){
		incBytes(valueBytes, out);
	}

	public String getSumInBytes(){
		return toString(in, inGB);
	}

	public String getSumOutBytes(){
		return toString(out, outGB);
	}

	public String getSumsForm(String msg){
		return String.format("<<<<<%30s     in: %13s        out: %13s >>>>>>",
				msg, toString(in, inGB), toString(out, outGB));
	}

	/**
	 * The GB slot ends the recursion and is never reduced; e.g. with ifVal 1024 a byte slot of
	 * 3000 adds 2 to the KB slot and keeps 952.
	 */
	private void checkOverrun(int inOut, long ifVal){
		if ((inOut != inGB) && (inOut != outGB)) {
			if (sumBytes[inOut] >= ifVal) {
				sumBytes[inOut+1] += sumBytes[inOut] / 1024; // Kb
				sumBytes[inOut] %= 1024;
			}
			// The next slot is checked even without a carry here, since it may hold an earlier one.
			checkOverrun(inOut+1, ifVal);
		}
	}

	private void incBytes(int addBytes, int inOut)
	{
	    sumBytes[inOut] += addBytes;	 
	    checkOverrun(inOut, Integer.MAX_VALUE);
	}

	private String toString(int whichSum, int toGb){
		checkOverrun(whichSum, 1024);
		int ii = toGb;
		while (ii > whichSum){
			if (sumBytes[ii] != 0)
				break;
			ii--;
		}
		String str;
		long Bytes;
		if (ii > whichSum){
		  Bytes = sumBytes[ii];
		  // E.g. KB slot 2 and byte slot 952 print as 2,929 KBs, since 952*1000/1024 is 929; ii%4
		  // maps outgoing slots onto the same unit names.
		  str = String.format("%8d,%03d %s", Bytes, (sumBytes[ii-1]*1000/1024), inStr[ii%4]);
		}
		else {
		  Bytes = sumBytes[whichSum];
		  str = String.format("%8d,000 %s", Bytes, inStr[0]);
		}
		return str;
	  }
	
}
