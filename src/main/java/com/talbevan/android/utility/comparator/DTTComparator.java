package com.talbevan.android.utility.comparator;

import com.talbevan.android.db.pojo.Channel;

import java.util.Comparator;

public class DTTComparator implements Comparator<Channel> {
	
	@Override
	public int compare(Channel o1, Channel o2) {
		// -1 puts o1 first, 1 puts o2 first, and 0 leaves the pair unordered.
		int toReturn = -1;
		
		// Group order is Rai, Rete, Canale, Italia, LA7, then any other name. o1 gets -1 unless o2
		// falls in the same group (0) or an earlier one (1).
		if(o1.getName().contains("Rai") ) {
			// For two Rai names the lower number goes first, e.g. "Rai 1" before "Rai 3".
			if( o2.getName().contains("Rai") && !hasLowerRaiNumber(o1.getName(), o2.getName()) ) {
				toReturn = hasLowerRaiNumber(o2.getName(), o1.getName()) ? 1 : 0;
			}
		} else if(o1.getName().contains("Rete") ) {
			if( o2.getName().contains("Rai") )
				toReturn = 1;
			else if( o2.getName().contains("Rete") )
				toReturn = 0;
		} else if(o1.getName().contains("Canale") ) {
			if( o2.getName().contains("Rai") || o2.getName().contains("Rete") )
				toReturn = 1;
			else if( o2.getName().contains("Canale") )
				toReturn = 0;
		} else if( o1.getName().contains("Italia") ) {
			if( o2.getName().contains("Rai") || o2.getName().contains("Rete") || o2.getName().contains("Canale") )
				toReturn = 1;
			else if( o2.getName().contains("Italia") )
				toReturn = 0;
		} else if( (o1.getName().contains("LA7") || o1.getName().contains("La 7") || o1.getName().contains("LA 7") || o1.getName().contains("La7")) 
				&& (o2.getName().contains("LA7") || o2.getName().contains("La 7") || o2.getName().contains("LA 7") || o2.getName().contains("La7")) ) {
			
			// Between two LA7 names, one containing TG or Tg goes after one without.
			if(o1.getName().contains("TG") || o1.getName().contains("Tg") )
				toReturn = o2.getName().contains("TG") || o2.getName().contains("Tg") ? 0 : 1;
			else if( !o2.getName().contains("TG") && !o2.getName().contains("Tg") )
				toReturn = 0;
		} else if( (o1.getName().contains("LA7") || o1.getName().contains("La 7") || o1.getName().contains("LA 7") || o1.getName().contains("La7")) ) {
			if( o2.getName().contains("Rai") || o2.getName().contains("Rete") || o2.getName().contains("Canale") || o2.getName().contains("Italia") )
				toReturn = 1;
		} else if( o2.getName().contains("Rai") || o2.getName().contains("Rete") || o2.getName().contains("Canale") || o2.getName().contains("Italia")
				|| o2.getName().contains("LA7") || o2.getName().contains("La 7") || o2.getName().contains("LA 7") || o2.getName().contains("La7") ) {
			toReturn = 1;
		} else {
			toReturn = 0;
		}

		return toReturn;
	}

	private boolean hasLowerRaiNumber(String name1,
			String name2) {
		boolean toReturn = false;
		
		// Strips "Rai" and every space before parsing, so "Rai 2" gives 2. A name with any other
		// leftover text, e.g. "Rai News", counts as the highest number and goes after the others.
		int number1 = Integer.MAX_VALUE, number2 = Integer.MAX_VALUE;
		try { number1 = Integer.parseInt(name1.replace("Rai", "").replaceAll(" ", "")); } catch (NumberFormatException e) { }
		try { number2 = Integer.parseInt(name2.replace("Rai", "").replaceAll(" ", "")); } catch (NumberFormatException e) { }
		
		if(number1 < number2 )
			toReturn = true;
		
		return toReturn;
	}
}
