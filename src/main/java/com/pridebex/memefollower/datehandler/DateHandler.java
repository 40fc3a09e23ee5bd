/*
 * Keeps a set of merged time intervals, each a FromTo whose From is the later instant and whose To
 * is the earlier one. Each add stores both endpoints as SignedDates and marks as skipped any
 * endpoint that lies inside another interval. createFromToList then sorts all endpoints newest
 * first and rebuilds fromToList from the kept endpoints, which must alternate From and To. parse
 * and toString share the text form "f0_<millis>|t0_<millis>@f1_...", so a handler can be written
 * as a string and rebuilt by replaying its intervals through add.
 */
package com.pridebex.memefollower.datehandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DateHandler {
	
	private enum DateType {
		From,
		To;
	}
	
	
	/**
	 * Derived result, replaced by createFromToList after every add; it holds clones of the
	 * endpoint dates.
	 */
	List<FromTo> fromToList = new ArrayList<FromTo>();
	/**
	 * Every endpoint ever added stays here; a skipped endpoint is only ignored, and nothing resets
	 * its flag to false.
	 */
	List<SignedDate> signedDateList = new ArrayList<SignedDate>();
	
	/**
	 * Only the number after each '_' is read, so the f/t labels are ignored. A blank string gives
	 * an empty handler, and a segment without '|' or '_' makes parsing throw.
	 */
	public static DateHandler parse(String datesString) throws Exception {
		DateHandler dh = new DateHandler();
		if(! datesString.trim().equals("")) {
			String[] fromTos = datesString.split("@");
			for(int i = 0; i < fromTos.length; i++) {
				String[] fromTo = fromTos[i].split("\\|");
				String[] fromIdTime = fromTo[0].split("_");
				String[] toIdTime = fromTo[1].split("_");
				Date from = new Date(Long.parseLong(fromIdTime[1]));
				Date to = new Date(Long.parseLong(toIdTime[1]));
				dh.add(new FromTo(from,	to));
			}
		}
		return dh;
	}
	
	public void add(FromTo fromTo) throws DateHandlerException {
		Date to = fromTo.getTo();
		Date from = fromTo.getFrom();
		// Equal From and To passes, giving a zero-length interval.
		if(from.getTime() < to.getTime()) {
			throw new DateHandlerException("'To' date ("+to+") is bigger than 'From' date ("+from+").");
		}
		
		// Runs before the new endpoints are appended, so only older ones are marked. Example: with
		// [100..50] stored, adding [80..20] marks 50 skipped; 80 is then skipped because 100..50
		// contains it, and the rebuild gives [100..20].
		updateSignedDateList(fromTo);
		
		signedDateList.add(new SignedDate(DateType.From, fromTo.getFrom(), isPartOfAnInterval(fromTo.getFrom())));
		signedDateList.add(new SignedDate(DateType.To, fromTo.getTo(), isPartOfAnInterval(fromTo.getTo())));
		
		createFromToList();
		
	}
	
	public List<FromTo> getFromToList() {
		return fromToList;
	}
	
	/**
	 * Bounds are inclusive; returns the To of the first containing interval, otherwise the date
	 * passed in.
	 */
	public Date getToDateIfContains(Date date) {
		long current = date.getTime();
		for(int i = 0; i < fromToList.size(); i++) {
			long from = fromToList.get(i).getFrom().getTime();
			long to = fromToList.get(i).getTo().getTime();
			if(current <= from && current >= to) {
				date = new Date(to);
				break;
			}
		}
		return date;
	}
	
	public boolean isPartOfAnInterval(Date date) {
		long current = date.getTime();
		for(int i = 0; i < fromToList.size(); i++) {
			long from = fromToList.get(i).getFrom().getTime();
			long to = fromToList.get(i).getTo().getTime();
			if(current <= from && current >= to) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		String result = "";
		for(int i = 0; i < fromToList.size(); i++) {
			result += "f"+i+"_" + fromToList.get(i).getFrom().getTime() + "|"
				+ "t"+i+"_" + fromToList.get(i).getTo().getTime() + "@";
		}
		if(! result.equals("")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private void createFromToList() throws DateHandlerException {
		DateType last = null;
		Collections.sort(signedDateList, new SignedDateComparator());
		// Sorted newest first, a kept From that follows another kept From lies inside the first
		// one's range, so only the latest From of each run survives.
		for(SignedDate sd : signedDateList) {
			if(! sd.isSkipThis()) {
				if(last != null) {
					if(sd.getType() == DateType.From) {
						if(sd.getType() == last) {
							sd.setSkipThis(true);
						}
					}
				}
				last = sd.getType();
			}
		}

		last = null;
		// Walking oldest first, a kept To that follows another kept To is dropped, so each run
		// keeps its earliest To.
		for(int i = signedDateList.size()-1; i >= 0; i--) {
			SignedDate sd = signedDateList.get(i);
			if(! sd.isSkipThis()) {
				if(last != null) {
					if(sd.getType() == DateType.To) {
						if(sd.getType() == last) {
							sd.setSkipThis(true);
						}
					}
				}
				last = sd.getType();
			}
		}
		
		
		fromToList = new ArrayList<FromTo>();
		Date from = null;
		Date to = null;
		// Kept endpoints must now alternate From, To, From and so on; each completed pair becomes
		// one interval.
		DateType required = DateType.From;
		for(SignedDate sd : signedDateList) {
			if(! sd.isSkipThis()) {
				if(sd.getType() == required) {
					if(required == DateType.From) {
						from = sd.getDate();
						required = DateType.To;
					} else {
						to = sd.getDate();
						required = DateType.From;
					}
					if(from != null && to != null) {
						fromToList.add(new FromTo((Date) from.clone(), (Date) to.clone()));
						from = null;
						to = null;
					}
				} else {
					throw new DateHandlerException(sd.getDate() + " is not '"+required+"'.");
				}
			}
		}
		
	}

	private void updateSignedDateList(FromTo fromTo) {
		// The newly added From-To will kill every SignedDate which is in an interval within them.
		long from = fromTo.getFrom().getTime();
		long to = fromTo.getTo().getTime();
		for(SignedDate sd : signedDateList) {
			long current = sd.getDate().getTime();
			// Strict bounds: an endpoint equal to an edge of the new interval is not marked.
			if(current < from && current > to) {
				sd.setSkipThis(true);
			}
		}
	}

	private class SignedDate {
		DateType type;
		Date date;
		boolean skipThis;
		
		public SignedDate(DateType type, Date date, boolean skipThis) {
			this.type = type;
			this.date = date;
			this.skipThis = skipThis;
		}
		
		public DateType getType() {
			return type;
		}
		public Date getDate() {
			return date;
		}
		public void setSkipThis(boolean skipThis) {
			this.skipThis = skipThis;
		}
		public boolean isSkipThis() {
			return skipThis;
		}
		
	}

	private class SignedDateComparator implements Comparator<SignedDate> {
		public int compare(SignedDate sd1, SignedDate sd2) {
			// Arguments are reversed so the newest date sorts first; Collections.sort is stable,
			// so equal dates keep their insertion order.
			return sd2.getDate().compareTo(sd1.getDate());
		}
	}
	
}
