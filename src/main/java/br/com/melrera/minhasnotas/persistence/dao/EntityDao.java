package br.com.melrera.minhasnotas.persistence.dao;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import br.com.melrera.minhasnotas.eNotasApp;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base DAO over a ContentProvider at baseUri. Deletes through this class are soft: they set the
 * excluido flag and a new timestamp. Only deleteAll removes rows.
 */
public abstract class EntityDao<T extends Entity> {
	Context context = eNotasApp.getContext();
	Uri baseUri;
	String[] projection;
	String sortOrder;
	String tableName;
	EntityDao(Uri uri, String[] projection, String sortOrder, String tableName){
		baseUri = uri;
		this.projection = projection;
		this.sortOrder = sortOrder;
		this.tableName = tableName;
	}
	/*
	 * CRUD [C]  {
	 */
	public Uri insert2(T entity){
		// Runs before the entity is converted, so the values sent carry the cleared id, the
		// timestamp and the my_id.
		prepareForInsert(entity);
		Uri uri = context.getContentResolver().insert(baseUri, ParserFactory.parserFor(entity).toContentValues(entity));
		// The entity takes the row id the provider assigned, so it can be updated or deleted next.
		entity.setId(ContentUris.parseId(uri));
		return uri;
	}
	/*
	 * }CRUD [C]
	 */
	/*
	 * CRUD [C] alias {
	 */
	public Uri insertRow(T entity){
		return insert2(entity);
	}
	/*
	 * } CRUD [C] alias 
	 */
	/*
	 * CRUD [C] Bulk {
	 */
	public int insertAll(List<T> list){
		// Every entity is prepared before one bulkInsert call. The parser is chosen by baseUri
		// here, but by the entity in insert2. Nothing is stored before that call, so the my_ids
		// generated here count up from the stored maximum plus 1.
		long generated = 0;
		for(T entity: list){
			boolean generate = needsMyId(entity);
			prepareForInsert(entity);
			if(generate) entity.setMyid(entity.getMyid() + generated++);
		}
		return context.getContentResolver().bulkInsert(baseUri, ParserFactory.parserFor(this.baseUri).toContentValuesArray(list));	
	}
	/*
	 * }CRUD [C] Bulk
	 */
	/*
	 * CRUD [U] {
	 */
	private int updateWithTimestamp(T entity){
		// The timestamp is refreshed on every update2 and soft delete. updateRow alone leaves it
		// as it is.
		entity.setTimestamp(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTimeInMillis() );
		return updateRow(entity);
	}
	/*
	 * }CRUD [U]
	 */
	/*
	 * CRUD [U] alias {
	 */
	public int update2(T entity){
		return updateWithTimestamp(entity);
		
	}
	/*
	 * } CRUD [U] alias 
	 */
	public int updateRow(T entity){
		return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, entity.getId()), ParserFactory.parserFor(entity).toContentValues(entity), null, null);
	}
	/*
	 * CRUD [D] {
	 */
	public int delete2(T entity){
		return softDelete(entity); 
	}
	/*
	 * }CRUD [D]
	 */
	/*
	 * CRUD [D] alias {
	 */
	public int deleteById(long id){
		return softDelete(findById(id));
	}
	/*
	 * } CRUD [D] alias 
	 */
	/*
	 * CRUD [D] alias 2 {
	 */
	public int deleteByMyId(long myid){
		return softDelete(findByMyId(myid));
	}
	/*
	 * } CRUD [D] alias 2
	 */
	
	private int softDelete(T entity){
		// A missing entity or a null or 0 id gives 0 rows and no update.
		if (entity==null || entity.getId() == null || entity.getId() == 0){
			return 0;
		}
		entity.setExcluido(true);
		return updateWithTimestamp(entity);
	}
	/*
	 * CRUD [D] Bulk {
	 */
	public int deleteAll(){
		return context.getContentResolver().delete(baseUri,null,null);
		
	}
	/*
	 * } CRUD [D] Bulk
	 */
	/*
	 * }CRUD
	 */

	//find
	public T findById(long id){
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(baseUri, id), projection, null, null, sortOrder);
		if(c == null){
			return null;
		}
		try{
			// Null is returned when there is no cursor or no row. The cursor is closed in every
			// case.
			if(c.moveToFirst()){
				return (T) ParserFactory.parserFor(this.baseUri).fromCursor(c);
			} else {
				return null;
			}
		}finally{
			c.close();
		}
	}
	public T findByMyId(long myid){
		// The id goes in as a selection argument, not into the SQL text.
		String selectionString =this.tableName + ".my_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(myid);
		Cursor c = context.getContentResolver().query(this.baseUri, projection, selectionString, selectionArgs, sortOrder);
		if(c == null)return null;
		try{
			if(c.moveToFirst()){
				return (T) ParserFactory.parserFor(this.baseUri).fromCursor(c);
			} else {
				return null;
			}
		}finally{
			c.close();
		}
	}
	/**
	 * Returns 0 when there is no cursor or no matching row.
	 */
	public long getMyIdById(long id){
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(baseUri, id), projection, null, null, sortOrder);
		if(c == null){
			return 0;
		}
		try{
			if(c.moveToFirst()){
				return  c.getLong(c.getColumnIndex("my_id"));
			} else {
				return 0;
			}
		}finally{
			c.close();
		}
	}
	//list	
	public List<T> listActive(){
		return listWhere(this.tableName + ".fl_excluido=0", null);
	}
	
	public List<T> listWhere(String criteria, String[] args){
		return queryList(this.projection, criteria, args);
	}
	
	/**
	 * Returns an empty list, never null, when there is no cursor or nothing matches.
	 */
	public List<T> queryList(String[] projection, String selection, String[] selectionArgs){
		Cursor cursor = context.getContentResolver().query(this.baseUri, projection, selection, selectionArgs, sortOrder);
		List<T> dbList = new ArrayList<T>();
		if(cursor !=null){
			if(cursor.moveToFirst()){
				do{
					dbList.add((T) ParserFactory.parserFor(this.baseUri).fromCursor(cursor));
				}while(cursor.moveToNext());
			}		
			cursor.close();
		}
		return dbList;
	}
	
	public List<T> listAll(){
		return listWhere(null, null);
	}
	//count
	public int count(){
		return countWhere(null, null);
	}
	
	public int countWhere(String where, String[] args){
		return countWhereSorted(where, args, null);
	}
	
	public int countWhereSorted(String where, String[] args, String sortOrd){
		if (sortOrd == null){
			sortOrd = this.sortOrder;
		}
		// envolve a condicao em parenteses antes de acrescentar o filtro fl_excluido:
		//	......where (....) AND tabela.fl_excluido = 0
		if(where ==null){
			where = tableName + ".fl_excluido = 0";
		} else {
			where = "(" + where +") AND " + tableName + ".fl_excluido = 0";
		}
		
		// Takes the count from the first column of the first row.
		Cursor c = context.getContentResolver().query(this.baseUri, new String[]{"count(*)"} , where, args, sortOrd);
		c.moveToFirst();
		int retorno = c.getInt(0);
		c.close();
		return retorno;
	}
    //loader
	public CursorLoader createLoader(){
		return createLoaderSorted(null, null, this.sortOrder);		
	}
	public CursorLoader createLoaderWhere(String selection, String[] selectionArgs){
		return createLoaderSorted(selection, selectionArgs, this.sortOrder);		
	}
	
	public CursorLoader createLoaderSorted(String selection, String[] selectionArgs, String sort){
		return new CursorLoader(context,this.baseUri,this.projection, selection, selectionArgs, sort);		
	}
	public CursorLoader createActiveLoader(boolean showAll ){
		if( showAll){
			return createLoader();
		} else {
			// Hides soft-deleted rows unless showAll is true.
			return createLoaderWhere("fl_excluido=0", null);
		}
	}
	//helper
	/*
	 * helpers {
	 */
	public long getMax(String column){
		// Asks the provider for MAX(column) through the /MAX path under baseUri.
		Uri queryUri = Uri.withAppendedPath(this.baseUri, "/MAX");
		Cursor c = context.getContentResolver().query(queryUri, new String[]{"MAX(" + column + ")"}, null, null, null);
		c.moveToFirst();
		long max = c.getLong(0);
		c.close();
		return max;
	}
	/*
	 * } helpers
	 */
	private void prepareForInsert(T e){
		if(e.getTimestamp() == 0){//no timestamp yet: use now 
			e.setTimestamp(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTimeInMillis());
		}
		// The id is cleared so that the provider assigns the row id.
		if(e.getId() != null){ //insert without id
			e.setId(null);
		}
		assignMyId(e);
	}
	
	public void assignMyId(T e){
		if (this.needsMyId(e)){//generate my_id
			// The next my_id is the current maximum plus 1. For example, a maximum of 41 gives 42.
			e.setMyid(getMax(ProviderContract.tableNameOf(e) + ".my_id") + 1);
		}
	}
	
	public boolean needsMyId(T e){
		// Both null and 0 count as an unassigned my_id.
		return ( e.getMyid() == null || e.getMyid().equals(0L));
		
	}
}
