/*
 * Server reply carrying an array of records beside the inherited status.
 */
package ru.renmeto.ecgmob.api.responses;

import ru.renmeto.ecgmob.api.Record;

public class RecordsArray extends Response {
	private Record[] records;

	public Record[] getRecords() {
		return records;
	}
}
