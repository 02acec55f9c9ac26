package com.talbevan.android.utility.comparator;

import com.talbevan.android.db.pojo.Channel;

import java.util.Comparator;

public class DTTComparator implements Comparator<Channel> {
	
	@Override
	public int compare(Channel o1, Channel o2) {
		// Only -1 or 0 is ever returned. -1 puts o1 first, and 0 leaves the pair unordered.
		int toReturn = -1;
		
		// Group order is Rai, Rete, Canale, Italia, then LA7. o1 gets -1 unless o2 falls in an
		// earlier group.
		if(o1.getName().contains("Rai") ) {
			// For two Rai names, -1 only when o1's number is lower, e.g. "Rai 1" against "Rai 3".
			if( o2.getName().contains("Rai") && !checkIfIs1Or2Or3(o1.getName(), o2.getName()) ) {
				toReturn = 0;
			}
		} else if(o1.getName().contains("Rete") ) {
			if( o2.getName().contains("Rai") )
				toReturn = 0;
		} else if(o1.getName().contains("Canale") ) {
			if( o2.getName().contains("Rai") || o2.getName().contains("Rete") )
				toReturn = 0;
		} else if( o1.getName().contains("Italia") ) {
			if( o2.getName().contains("Rai") || o2.getName().contains("Rete") || o2.getName().contains("Canale") )
				toReturn = 0;
		} else if( (o1.getName().contains("LA7") || o1.getName().contains("La 7") || o1.getName().contains("LA 7") || o1.getName().contains("La7")) 
				&& (o2.getName().contains("LA7") || o2.getName().contains("La 7") || o2.getName().contains("LA 7") || o2.getName().contains("La7")) ) {
			
			// Between two LA7 names, one containing TG or Tg gives 0, otherwise -1.
			if(o1.getName().contains("TG") || o1.getName().contains("Tg") )
				toReturn = 0;
		} else if( (o1.getName().contains("LA7") || o1.getName().contains("La 7") || o1.getName().contains("LA 7") || o1.getName().contains("La7")) ) {
			if( o2.getName().contains("Rai") || o2.getName().contains("Rete") || o2.getName().contains("Canale") || o2.getName().contains("Italia") )
				toReturn = 0;
		} else {
			toReturn = 0;
		}

		return toReturn;
	}

	private boolean checkIfIs1Or2Or3(String o1UnfreezeValue,
			String o2UnfreezeValue) {
		boolean toReturn = false;
		
		// Strips "Rai" and every space before parsing, so "Rai 2" gives 2. Any other leftover text
		// throws NumberFormatException.
		int o1FreezeValueInt = Integer.parseInt(o1UnfreezeValue.replace("Rai", "").replaceAll(" ", ""));
		int o2FreezeValueInt = Integer.parseInt(o2UnfreezeValue.replace("Rai", "").replaceAll(" ", ""));
		
		if(o1FreezeValueInt < o2FreezeValueInt )
			toReturn = true;
		
		return toReturn;
	}
}
