package com.mirator.dao;

import com.mirator.util.LogUtil;

/**
 * Moves MMS rows into their log tables: the work of ShortMoveLogDAO on the DB.MMS.SQL,
 * DB.MMS.SEND and DB.MMS.LOG settings.
 */
public class MultiMoveLogDAO extends ShortMoveLogDAO
{
	public MultiMoveLogDAO(LogUtil log) throws Exception
	{
		super(log, "MMS");
	}
}
