/*
 * Reads and writes entity rows as JSON. It builds SQL text from per-data-source metadata that is
 * taken from the Hibernate mapping model at startup. init runs loadSubclassMap and then
 * loadMetaData. loadMetaData fills the metadata cache with table, id, version, column and link
 * details for each entity, then applies subclass.xml files to attach discriminator subclasses and
 * record child-to-parent entity names. Query and delete methods look up that metadata for the
 * selected data source and pass SQL to SqlAction. partialSave walks a JSON row graph, choosing
 * insert or update for each row and recursing into linked child rows with the parent id, while the
 * remote methods forward the same operations to another service through a Feign client.
 */
package com.af.v4.system.common.jpa.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;
import cn.hutool.core.util.StrUtil;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.SubClasses;
import com.af.v4.system.common.jpa.utils.Condition;
import com.af.v4.system.common.jpa.utils.Pair;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.io.IOTools;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.generator.Generator;
import org.hibernate.id.Assigned;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.uuid.UuidGenerator;
import org.hibernate.metamodel.MappingMetamodel;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in a Spring transaction that rolls back on checked as well as unchecked
 * exceptions. A ServiceException thrown deep inside a cascading save therefore also undoes the
 * rows already written earlier in the same call.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class EntityService {
	private static final Logger LOGGER = LoggerFactory.getLogger(EntityService.class);
	/**
	 * 实体元数据
	 */
	private static final Map<String, Map<String, Map<String, Object>>> META_MAP = new ConcurrentHashMap<>();
	/**
	 * 子类映射关系
	 */
	private static final Map<String, Map<String, String>> ENTITY_LIFT_MAP = new ConcurrentHashMap<>();
	/**
	 * Hibernate子类映射配置
	 */
	private static Map<String, Map<String, String>> SUBCLASS_MODULE_MAP = null;
	/**
	 * Supplies the Hibernate session factory that metadata is read from, and the sessions whose
	 * JDBC connection is used directly for generated-key inserts and bulk copy.
	 */
	private final SessionPool sessionPool;
	/**
	 * Runs the SQL text built in this class. Each call carries a tag naming the calling method and
	 * a data source name, and the overloads without a data source pass null.
	 */
	private final SqlAction sqlAction;
	/**
	 * Provides the configured list of subclass module names that loadSubclassMap turns into the
	 * module map.
	 */
	private final DynamicDataSourceConfig dynamicDataSourceConfig;
	/**
	 * Creates a RemoteEntityService client for a given target service name, used by every remote
	 * method.
	 */
	private final DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory;
	/**
	 * Receives whole row batches when the current data source is ClickHouse, bypassing the
	 * metadata-driven SQL path.
	 */
	private final ClickhouseService clickhouseService;

	public EntityService(SessionPool sessionPool, SqlAction sqlAction,
						 DynamicDataSourceConfig dynamicDataSourceConfig,
						 DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory,
						 ClickhouseService clickhouseService) {
		this.sessionPool = sessionPool;
		this.sqlAction = sqlAction;
		this.dynamicDataSourceConfig = dynamicDataSourceConfig;
		this.dynamicFeignClientFactory = dynamicFeignClientFactory;
		this.clickhouseService = clickhouseService;
	}

	/**
	 * Returns the module map built by loadSubclassMap. It is null until that method runs, and its
	 * keys are the module names that loadMetaData probes for module-level subclass.xml files.
	 */
	public static Map<String, Map<String, String>> getSubClassMap() {
		return EntityService.SUBCLASS_MODULE_MAP;
	}

	/**
	 * Maps child entity names to parent entity names for the currently selected data source, and
	 * is created empty on first access. loadSubclass fills it; partialSave and hasParent read it
	 * to find a subclass's parent.
	 */
	public static Map<String, String> getEntityLiftMap() {
		String dataSourceName = DynamicDataSource.getDataSource();
		return EntityService.ENTITY_LIFT_MAP.computeIfAbsent(dataSourceName, k -> new HashMap<>());
	}

	/**
	 * Holds metadata for every mapped entity of the currently selected data source, keyed by
	 * entity name. An entry holds tableName, idName, idColName, idType, idGenerator, an optional
	 * sequence and version keys, columns, links, onetoone and onetomany. It may later gain
	 * associations, inverses, inverseid and subclasses.
	 */
	public static Map<String, Map<String, Object>> getMetaMap() {
		String dataSourceName = DynamicDataSource.getDataSource();
		return EntityService.META_MAP.computeIfAbsent(dataSourceName, k -> new HashMap<>());
	}

	public static String getEntityLiftValueByKey(String entityName) {
		return EntityService.getEntityLiftMap().get(entityName);
	}

	/**
	 * Unlike getMetaMap().get, an unknown entity raises a ServiceException with status 400 that
	 * names the data source and the entity, so callers never receive null metadata.
	 */
	public static Map<String, Object> getMetaMapItemByKey(String entityName) {
		Map<String, Object> result = getMetaMap().get(entityName);
		if (result == null) {
			String dataSourceName = DynamicDataSource.getDataSource();
			throw new ServiceException("数据源[" + dataSourceName + "]的实体[" + entityName + "]不存在", 400);
		}
		return result;
	}

	private static void putEntityLiftValue(String key, String value) {
		EntityService.getEntityLiftMap().put(key, value);
	}

	/**
	 * Replaces any existing entry for the key in the current data source's metadata map.
	 */
	public static void putMetaMapItem(String key, Map<String, Object> value) {
		EntityService.getMetaMap().put(key, value);
	}

	public static Condition getCondition() {
		return Condition.build();
	}

	/**
	 * Order matters: the subclass module map must exist before loadMetaData iterates it to look
	 * for module-level subclass.xml files.
	 */
	@PostConstruct
	public void init() {
		loadSubclassMap();
		loadMetaData();
	}

	@SuppressWarnings("unused")
	public JSONObject getById(String columns, String entityName, Object id, String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String sql = "SELECT " + columns + " FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " = '"
				+ String.valueOf(id).replace("'", "''") + "'";
		JSONArray result = this.sqlAction.queryAll("EntityService@getById", sql, dataSourceName);
		if (result.isEmpty()) {
			return null;
		}
		return result.getJSONObject(0);
	}

	@SuppressWarnings("unused")
	public JSONObject getById(String columns, String entityName, Object id) {
		return this.getById(columns, entityName, id, null);
	}

	public JSONObject getById(String entityName, Object id) {
		return this.getById("*", entityName, id);
	}

	/**
	 * The Condition's rendered text follows WHERE unchanged, so a condition is always required.
	 * order is appended after ORDER BY only when it is not null.
	 */
	public JSONArray getByCondition(String columns, String entityName, Condition condition, String order,
			String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String sql = "SELECT " + columns + " FROM " + map.get("tableName") + " WHERE " + condition.getValue();
		if (order != null) {
			sql += " ORDER BY " + order;
		}

		return this.sqlAction.queryAll("EntityService@getByCondition", sql, dataSourceName);
	}

	public JSONArray getByCondition(String columns, String entityName, Condition condition, String order) {
		return this.getByCondition(columns, entityName, condition, order, null);
	}

	public JSONArray getByCondition(String columns, String entityName, Condition condition) {
		return this.getByCondition(columns, entityName, condition, null);
	}

	/**
	 * Selects every column without ordering.
	 */
	public JSONArray getByCondition(String entityName, Condition condition) {
		return this.getByCondition("*", entityName, condition, null);
	}

	public JSONArray getByCondition(String entityName, Condition condition, String order) {
		return this.getByCondition("*", entityName, condition, order);
	}


	/**
	 * Deletes by primary key using the same quoted id literal as getById and returns the count
	 * reported by SqlAction.exec. Rows in linked tables are not touched by this method.
	 */
	public Integer delete(String entityName, Object id, String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " = '"
				+ String.valueOf(id).replace("'", "''") + "'";

		return this.sqlAction.exec("EntityService@Delete", sql, dataSourceName);
	}

	public Integer delete(String entityName, Object id) {
		return this.delete(entityName, id, null);
	}

	/**
	 * The id list text comes from CommonTools.union and is placed inside IN ( ... ), so its
	 * quoting is decided by that helper.
	 */
	public Integer deleteAllByIds(String entityName, JSONArray ids, String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String idStr = CommonTools.union(ids);
		String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " IN (" + idStr + " )";

		return this.sqlAction.exec("EntityService@deleteAllByIds", sql, dataSourceName);
	}

	public Integer deleteAllByIds(String entityName, JSONArray ids) {
		return this.deleteAllByIds(entityName, ids, null);
	}

	/**
	 * Uses the same IN list as deleteAllByIds, so both methods select exactly the same rows for a
	 * given id array.
	 */
	public JSONArray findAllByIds(String columns, String entityName, JSONArray ids, String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String idStr = CommonTools.union(ids);
		String sql = "SELECT " + columns + " FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " IN ("
				+ idStr + " )";
		return this.sqlAction.queryAll("EntityService@findAllByIds", sql, dataSourceName);
	}

	public JSONArray findAllByIds(String columns, String entityName, JSONArray ids) {
		return this.findAllByIds(columns, entityName, ids, null);
	}

	public JSONArray findAllByIds(String entityName, JSONArray ids) {
		return this.findAllByIds("*", entityName, ids);
	}

	/**
	 * COUNT(0) is aliased as count so the first result row can be read by that key. An empty
	 * result maps to 0.
	 */
	public Long getCount(String entityName, String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String sql = "SELECT COUNT(0) count FROM " + map.get("tableName");
		JSONArray result = this.sqlAction.queryAll("EntityService@getCount", sql, dataSourceName);
		return !result.isEmpty() ? result.getJSONObject(0).getLong("count") : 0L;

	}

	public Long getCount(String entityName) {
		return this.getCount(entityName, null);
	}

	public JSONArray findAll(String columns, String entityName, String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String sql = "SELECT " + columns + " FROM " + map.get("tableName");
		return this.sqlAction.queryAll("EntityService@findAll", sql, dataSourceName);
	}

	public JSONArray findAll(String columns, String entityName) {
		return this.findAll(columns, entityName, null);
	}

	public JSONArray findAll(String entityName) {
		return this.findAll("*", entityName);
	}

	/**
	 * Builds an equality condition over the key properties, calling and() between terms; for keys
	 * [code, type] the builder receives eq(code), and(), eq(type). One match copies the stored id
	 * into row so partialSave updates it, or throws when isCover is false. More than one match
	 * throws. No match removes any id from row so that partialSave inserts.
	 */
	public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover,
			String dataSourceName) throws IOException, ClassNotFoundException {
		Condition condition = Condition.build();
		int keyArrayLength = keyArray.length();
		for (int i = 0; i < keyArrayLength; i++) {
			String keyName = keyArray.getString(i);
			condition = condition.eq(keyName, row.get(keyName));
			if (i < keyArrayLength - 1) {
				condition.and();
			}
		}
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String idName = map.get("idName").toString();
		JSONArray entityDataList = this.getByCondition(idName, entityName, condition, null, dataSourceName);
		int entityDataLength = entityDataList.length();
		if (entityDataLength == 1) {
			if (!isCover) {
				throw new ServiceException("实体[" + entityName + "]对应的数据已存在", 400);
			}
			row.put(idName, entityDataList.getJSONObject(0).get(idName));
		} else if (entityDataLength > 1) {
			throw new ServiceException(
					"实体[" + entityName + "]对应的数据条数有误，预期：1，实际：" + entityDataLength, 400);
		} else {
			// Drops a caller-supplied id when no row has these key values, which sends partialSave
			// down the insert branch.
			row.remove(idName);
		}
		return this.partialSave(entityName, row, dataSourceName);
	}

	public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover)
			throws IOException, ClassNotFoundException {
		return this.saveByKey(entityName, row, keyArray, isCover, null);
	}

	public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray)
			throws IOException, ClassNotFoundException {
		return this.saveByKey(entityName, row, keyArray, true);
	}

	/**
	 * Wraps the row in a one-element array and returns the first id object. The result is null
	 * when the batch path returned no ids, as it does for ClickHouse.
	 */
	public JSONObject partialSave(String entityName, JSONObject row, String dataSourceName)
			throws IOException, ClassNotFoundException {
		return this.partialSave(entityName, new JSONArray().put(row), dataSourceName).optJSONObject(0);
	}

	public JSONObject partialSave(String entityName, JSONObject row) throws IOException, ClassNotFoundException {
		return this.partialSave(entityName, row, null);
	}

	/**
	 * Binds dataSourceName for the whole save and restores the previous binding in finally, so
	 * metadata lookups, the database type and the SQL all use the same source, even on failure.
	 * Entities listed in the child-to-parent map use a deep copy of the parent's metadata merged
	 * with the subclass's links, subclasses and inverses, which leaves the cached parent entry
	 * unchanged.
	 */
	public JSONArray partialSave(String entityName, JSONArray rowArray, String dataSourceName)
			throws IOException, ClassNotFoundException {
		String previous = DynamicDataSource.use(dataSourceName);
		try {
			DbType dbType = DynamicDataSource.getDbType();
			JSONArray result;
			if (dbType == DbType.clickhouse) {
				result = new JSONArray();
				clickhouseService.save(entityName, rowArray);
			} else {
				Map<String, Object> md;
				if (EntityService.getEntityLiftMap().containsKey(entityName)) {
					String pEntityName = EntityService.getEntityLiftValueByKey(entityName);
					// The cast holds because getMetaData stores each entity's metadata as a
					// HashMap. Serialization gives enhanceMetaData a private copy to extend.
					md = this.deepClone(
							(HashMap<String, Object>) this.getMetaMapItemByKey(pEntityName));
					this.enhanceMetaData(md, entityName);
				} else {
					md = this.getMetaMapItemByKey(entityName);
				}
				List<Serializable> aid = this.partialSave(rowArray, md, null, null, dataSourceName);
				result = new JSONArray(aid.size());
				// Ids are turned into strings, so a numeric identity key 17 comes back as {"id":
				// "17"} when idName is id. One object is returned per input row, in input order.
				aid.forEach(item -> {
					JSONObject obj = new JSONObject();
					obj.put((String) md.get("idName"), item.toString());
					result.put(obj);
				});
			}
			return result;
		} finally {
			DynamicDataSource.restore(previous);
		}
	}

	public JSONArray partialSave(String entityName, JSONArray rowArray) throws IOException, ClassNotFoundException {
		return this.partialSave(entityName, rowArray, null);
	}

	/**
	 * Adapter used by cascading saves: wraps a single child row and discards the ids returned for
	 * it.
	 */
	private void partialSave(JSONObject row, Map<String, Object> md, Object pIdValue,
			String pEntityName, String dataSourceName) {
		JSONArray array = new JSONArray(1);
		array.put(row);
		this.partialSave(array, md, pIdValue, pEntityName, dataSourceName);
	}

	/**
	 * Handles each row in turn. A present id means update, except for assigned ids, where hasRow
	 * decides between update and insert; a missing id means insert. After the write the row holds
	 * its id, because doInsert writes generated ids back into it. Each attribute named in links
	 * then recurses into the child metadata with that id as the parent id.
	 */
	private List<Serializable> partialSave(JSONArray rowArray, Map<String, Object> md, Object pIdValue,
			String pEntityName, String dataSourceName) {
		List<Serializable> result = new ArrayList<>(rowArray.length());
		rowArray.forEach(item -> {
			JSONObject row = (JSONObject) item;
			Object idValue = null;
			String idName = (String) md.get("idName");
			ColumnTypeEnum idType = (ColumnTypeEnum) md.get("idType");
			if (row.has(idName)) {
				idValue = row.get(idName);
			}
			@SuppressWarnings("unchecked")
			Map<String, Pair> columns = (Map<String, Pair>) md.get("columns");
			@SuppressWarnings("unchecked")
			Map<String, Pair> links = (Map<String, Pair>) md.get("links");
			int affectedRows;
			boolean isInsert = false;
			// JSONObject.NULL counts as absent, so {"id": null} is inserted like a row without an
			// id.
			if (idValue != null && idValue != JSONObject.NULL) {
				IDTypeEnum idTypeEnum = IDTypeEnum.toType((String) md.get("idGenerator"));
				if (idTypeEnum != IDTypeEnum.ID_ASSIGNED) {
					affectedRows = this.doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns, dataSourceName);
				} else {
					// With assigned ids the caller also supplies the key for new rows, so
					// existence must be checked in the database. For the other generators a
					// present id is treated as an existing row.
					if (this.hasRow((String) md.get("tableName"), (String) md.get("idColName"), idValue, idType, dataSourceName)) {
						affectedRows = this.doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns, dataSourceName);
					} else {
						isInsert = true;
						affectedRows = this.doInsert(row, md, pIdValue, pEntityName, idName, idType, columns, dataSourceName);
					}
				}
			} else {
				affectedRows = this.doInsert(row, md, pIdValue, pEntityName, idName, idType, columns, dataSourceName);
			}
			// doUpdate returns -1 for a row that holds only its id, which passes this check. A
			// version mismatch in doUpdate's WHERE clause matches no rows, yields 0, and aborts
			// the whole batch here.
			if (affectedRows == 0) {
				throw new ServiceException("修改数据失败，返回的影响行数为:0", 400);
			}
			// Read after the write because doInsert may have put a generated id into row.
			idValue = row.get(idName);
			// After an assigned-id insert the id key is removed from the caller's row, although
			// its value was already captured above for the result and for child saves.
			if (isInsert) {
				row.remove(idName);
			}
			// Child metadata is looked up by pair.col, which getMetaData sets to the linked entity
			// name. This entity's name is passed down as the parent so that the child can find its
			// foreign-key column in associations.
			Iterator<String> itr = row.keys();
			while (itr.hasNext()) {
				String attr = itr.next();
				if (links.containsKey(attr) && row.has(attr)) {
					Pair pair = links.get(attr);
					Map<String, Object> cmd = this.getMetaMapItemByKey(pair.col);
					String cEntityName = (String) md.get("entityName");
					// A JSON null link skips the recursion. A delete is issued only when the
					// linked entity name equals the attribute name.
					if (row.isNull(attr)) {
						if (pair.col.equals(attr)) {
							this.delete((String) cmd.get("tableName"), row.get(idName));
						}
						continue;
					}
					this.doSave(row, idValue, attr, cmd, cEntityName, dataSourceName);
				}
			}
			result.add((Serializable) idValue);
		});

		return result;
	}

	/**
	 * A JSON array value saves each element as a child row, and a JSON object saves a single
	 * child. Every child receives idValue as its parent id, so doInsert or doUpdate can fill the
	 * foreign-key column named in the child's associations.
	 */
	private void doSave(JSONObject row, Object idValue, String attr, Map<String, Object> cmd,
			String pEntityName, String dataSourceName) {
		Object obj = row.get(attr);
		if (obj instanceof JSONArray) {
			JSONArray rows = row.getJSONArray(attr);
			for (int i = 0; i < rows.length(); i++) {
				this.partialSave(rows.getJSONObject(i), cmd, idValue, pEntityName, dataSourceName);
			}
		} else {
			this.partialSave((JSONObject) obj, cmd, idValue, pEntityName, dataSourceName);
		}

	}

	/**
	 * Existence check for assigned ids. normalizeValue renders the id for its column type, so a
	 * numeric key 5 is compared unquoted and a string key is compared quoted.
	 */
	private boolean hasRow(String tableName, String idColName, Object idValue, ColumnTypeEnum idType,
			String dataSourceName) {
		return !this.sqlAction.queryAll("EntityService@hasRow",
				"select 1 from " + tableName + " where " + idColName + "=" + this.normalizeValue(idValue, idType),
				dataSourceName).isEmpty();
	}

	// 需要更新的字段, 包括关联
	private int doUpdate(JSONObject row, Map<String, Object> md, Object pIdValue,
						 String pEntityName, Object idValue, ColumnTypeEnum idType, Map<String, Pair> columns, String dataSourceName) {
		// Builds UPDATE table SET ... WHERE id = ..., with SET entries in this order: the parent
		// foreign key when saving as a child, then the version, then each row attribute found in
		// columns except those two. When the row has a single key, which is its id, it returns -1
		// without touching the database.
		if (row.keySet().size() == 1) {
			return -1;
		}
		Object verValue = null;
		String verName = (String) md.get("verName");
		if (verName != null && row.has(verName)) {
			verValue = row.get(verName);
		}
		StringBuilder sb = new StringBuilder();
		String foreignkey = null;
		// Only applies when saving as a child. The foreign-key column for the parent entity is set
		// to the parent id and remembered, so the column loop below does not assign it a second
		// time.
		if (pEntityName != null) {
			@SuppressWarnings("unchecked") HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
			if (associations != null && associations.containsKey(pEntityName)) {
				Pair pair = associations.get(pEntityName);
				foreignkey = pair.col;
				sb.append(" ").append(foreignkey).append("=").append(this.normalizeValue(pIdValue, pair.type)).append(", ");
			}
		}
		if (verName != null) {
			ColumnTypeEnum verType = (ColumnTypeEnum) md.get("verType");
			sb.append(" ").append(verName).append("=").append(this.normalizeVer(verValue, verType)).append(", ");
		}

		Iterator<String> itr = row.keys();
		while (itr.hasNext()) {
			String attr = itr.next();
			// Attributes that are not plain columns, such as links, inverses or unknown keys, are
			// ignored. JSON null becomes SQL null.
			if (columns.containsKey(attr) && !attr.equals(foreignkey) && !attr.equals(verName)) {
				Pair pair = columns.get(attr);
				sb.append(" ").append(pair.col).append("=")
						.append(row.isNull(attr) ? "null, " : (this.normalizeValue(row.get(attr), pair.type) + ", "));
			}
		}
		// Reached when the row's keys map to no column, version or parent key, leaving nothing to
		// SET.
		if (sb.isEmpty()) {
			LOGGER.error("提交的数据错误：{}", row);
			throw new RuntimeException("提交的数据错误：" + row);
		}
		// Removes the trailing ", " that every appended assignment leaves behind.
		sb.delete(sb.length() - 2, sb.length());
		sb.insert(0, "UPDATE " + md.get("tableName") + " SET");
		sb.append(" WHERE ").append(md.get("idColName")).append(" = ").append(this.normalizeValue(idValue, idType));
		// Optimistic locking: SET writes normalizeVer's successor value while WHERE requires the
		// stored version to equal the client's value. A client holding version 3 writes 4, and a
		// stale client whose value differs from the stored one updates nothing.
		if (md.get("verName") != null) {
			ColumnTypeEnum verType = (ColumnTypeEnum) md.get("verType");
			sb.append(" AND ").append(md.get("verColName")).append(" = ")
					.append(this.normalizeValue(verValue, verType));
		}
		int affectedRow = this.sqlAction.exec("EntityService@doUpdate", sb.toString(), dataSourceName);
		// Process Sub class
		if (md.containsKey("subclasses")) {
			@SuppressWarnings("unchecked") Map<String, SubClasses> subclasses = (LinkedHashMap<String, SubClasses>) md.get("subclasses");
			for (String sentity : subclasses.keySet()) {
				SubClasses p = subclasses.get(sentity);
				if (row.isNull(p.col)) {
					break;
				}
				String dv = row.getString(p.col);
				String pTypeStr = p.type;
				if (!pTypeStr.equals(dv) && !pTypeStr.contains(dv + ",") && !pTypeStr.contains("," + dv)) {
					continue;
				}
				StringBuilder buf = new StringBuilder();
				Map<String, Object> smd = this.getMetaMapItemByKey(sentity);
				String keyAttr = (String) smd.get("idName");
				@SuppressWarnings("unchecked") Map<String, Pair> attrs = (Map<String, Pair>) smd.get("columns");
				// Subclass columns present in row, except the subclass id, are written to the
				// subclass table, keyed by the same id value as the parent row.
				for (String attr : attrs.keySet()) {
					if (attr.equals(keyAttr) || !row.has(attr)) {
						continue;
					}
					Pair a = attrs.get(attr);
					buf.append(a.col).append("=")
							.append(this.normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type)).append(", ");
				}
				if (!buf.isEmpty()) {
					buf.delete(buf.length() - 2, buf.length());
					buf.insert(0, "UPDATE " + smd.get("tableName") + " SET ");
					buf.append(" WHERE ").append(smd.get("idColName")).append(" = ").append(this.normalizeValue(idValue, idType));
					this.sqlAction.exec("EntityService@doUpdate-child", buf.toString(), dataSourceName);
				}

				// Links declared on the subclass but not on the parent are cascaded here, since
				// partialSave only cascades the links of the metadata it was given.
				HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
				HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
				Iterator<String> itrLink = row.keys();
				while (itrLink.hasNext()) {
					String attr = itrLink.next();
					if (!pLinks.containsKey(attr) && links.containsKey(attr) && row.has(attr)) {
						Pair pair = links.get(attr);
						Map<String, Object> cmd = this.getMetaMapItemByKey(pair.col);
						String cEntityName = (String) smd.get("entityName");
						if (row.isNull(attr)) {
							if (pair.col.equals(attr)) {
								this.delete((String) cmd.get("tableName"), idValue);
							}
							continue;
						}
						this.doSave(row, idValue, attr, cmd, cEntityName, dataSourceName);
					}
				}
				break;
			}
		}
		// Saves ManyToOne targets supplied as nested objects after this row has been written.
		this.handleInverses(row, md, dataSourceName);
		return affectedRow;
	}

	/**
	 * Saves each ManyToOne property recorded in inverses whose value is a nested JSON object as a
	 * row of the target entity, with no parent context. Missing or null properties and scalar
	 * values are skipped; doInsert writes scalar values straight into the foreign-key column.
	 */
	private void handleInverses(JSONObject row, Map<String, Object> md, String dataSourceName) {
		// Process inverse
		@SuppressWarnings("unchecked") HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
		for (String inverse : inverses.keySet()) {
			if (row.isNull(inverse)) {
				continue;
			}
			Object arow = row.get(inverse);
			if (arow instanceof JSONObject) {
				Map<String, Object> amd = this.getMetaMapItemByKey(inverses.get(inverse));
				this.partialSave((JSONObject) arow, amd, null, null, dataSourceName);
			}
		}
	}

	// 需要插入的字段，包括关联
	private int doInsert(JSONObject row, final Map<String, Object> md, Object pIdValue,
						 String pEntityName, String idName, ColumnTypeEnum idType, Map<String, Pair> columns, String dataSourceName) {
		// Builds one INSERT INTO table (cols) VALUES (vals) from two parallel lists. Column order
		// is parent foreign keys, version, mapped row attributes, the id according to its
		// generator, then ManyToOne keys. Generated ids are written back into row so partialSave
		// can return them and pass them to children.
		int affectedRows;
		Object verValue = null;
		String verName = (String) md.get("verName");
		if (verName != null && row.has(verName)) {
			verValue = row.get(verName);
		}
		String idColName = (String) md.get("idColName");
		StringBuilder sbCols = new StringBuilder();
		StringBuilder sbValues = new StringBuilder();
		String foreignkey = null;
		// Every association whose entity is the parent, or one of the parent's ancestors found
		// through hasParent, contributes a foreign key set to the parent id. The indexOf check
		// keeps a column from being added twice when several associations share it.
		if (pEntityName != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
			if (associations != null) {
				for (String ass : associations.keySet()) {
					if (ass.equals(pEntityName) || this.hasParent(ass, pEntityName)) {
						Pair pair = associations.get(ass);
						foreignkey = pair.col;
						if (sbCols.indexOf(foreignkey + ",") == -1) {
							sbCols.append(foreignkey).append(", ");
							sbValues.append(this.normalizeValue(pIdValue, pair.type)).append(", ");
						}
					}
				}
			}
		}
		// Inserts always carry a version: normalizeVer gives 1 when the row has none, otherwise
		// the client value plus one, or the current time for timestamp versions.
		if (verName != null) {
			sbCols.append(verName).append(", ");
			ColumnTypeEnum verType = (ColumnTypeEnum) md.get("verType");
			sbValues.append(this.normalizeVer(verValue, verType)).append(", ");
		}
		Iterator<String> itr = row.keys();
		while (itr.hasNext()) {
			String attr = itr.next();
			if (columns.containsKey(attr) && !attr.equals(foreignkey) && !attr.equals(verName)) {
				Pair pair = columns.get(attr);
				sbCols.append(pair.col).append(", ");
				sbValues.append(row.isNull(attr) ? "null, "
						: (this.normalizeValue(row.get(attr), pair.type) + ", "));
			}
		}
		// 处理id
		String idStrategy = (String) md.get("idGenerator");
		// GUID ids are a random UUID without dashes (32 hex characters), and sequence ids are
		// fetched before the insert. Assigned ids come from the row, and foreign ids copy the
		// parent id. ID_AUTO takes the default branch, which leaves the id column out so the
		// database generates it.
		IDTypeEnum idTypeEnum = IDTypeEnum.toType(idStrategy);
		String aid;
		switch (idTypeEnum) {
			case ID_GUID:
				sbCols.append(idColName).append(", ");
				String guid = UUID.randomUUID().toString().replace("-", "");
				sbValues.append("'").append(guid).append("', ");
				row.put(idName, guid);
				break;
			case ID_SEQ:
				sbCols.append(idColName).append(", ");
				aid = this.getLastSeqId((String) md.get("sequence"), dataSourceName);
				sbValues.append(aid).append(", ");
				row.put(idName, aid);
				break;
			case ID_ASSIGNED:
				sbCols.append(idColName).append(", ");
				sbValues.append(this.normalizeValue(row.get(idName), idType)).append(", ");
				break;
			case ID_FOREIGNER:
				sbCols.append(idColName).append(", ");
				aid = this.normalizeValue(pIdValue, idType);
				sbValues.append(aid).append(", ");
				row.put(idName, pIdValue);
				break;
			default:
				break;
		}
		// process inverse
		if (md.containsKey("inverses")) {
			@SuppressWarnings("unchecked") HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
			@SuppressWarnings("unchecked") HashMap<String, Pair> inversesid = (HashMap<String, Pair>) md.get("inverseid");
			for (String inverse : inverses.keySet()) {
				if (row.isNull(inverse)) {
					continue;
				}
				Object arow = row.get(inverse);
				if (arow instanceof JSONObject json) {
					sbCols.append(inverse).append(", ");
					Pair pair = inversesid.get(inverse);
					arow = json.get(pair.col);
					sbValues.append(this.normalizeValue(arow, pair.type)).append(", ");
					continue;
				}
				Pair pair = inversesid.get(inverse);
				sbCols.append(pair.col).append(", ");
				sbValues.append(this.normalizeValue(arow, pair.type)).append(", ");
			}
		}

		// Do insertion
		sbCols.delete(sbCols.length() - 2, sbCols.length());
		// The trailing ", " is removed from both lists before joining. Columns "name, age, " and
		// values "'Li', 3, " give INSERT INTO t (name, age) VALUES ('Li', 3).
		sbCols.insert(0, "INSERT INTO " + md.get("tableName") + " (");
		sbValues.delete(sbValues.length() - 2, sbValues.length());
		sbCols.append(") VALUES (");

		sbCols.append(sbValues);
		sbCols.append(")");

		// Identity inserts go through raw JDBC so the generated key can be read. The tuple holds
		// the affected row count at index 0 and the key as a string at index 1.
		if (idTypeEnum == IDTypeEnum.ID_AUTO) {
			Tuple tuple;
			try {
				tuple = this.rawJdbcUpdate(sbCols.toString(), dataSourceName);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			row.put(idName, tuple.get(1).toString());
			affectedRows = tuple.get(0);
		} else {
			affectedRows = this.sqlAction.exec("EntityService@doInsert", sbCols.toString(), dataSourceName);
		}
		// Process Sub class
		if (md.containsKey("subclasses")) {
			@SuppressWarnings("unchecked") Map<String, SubClasses> subclasses = (LinkedHashMap<String, SubClasses>) md.get("subclasses");
			for (String sentity : subclasses.keySet()) {
				SubClasses p = subclasses.get(sentity);
				if (row.isNull(p.col)) {
					break;
				}
				String dv = row.getString(p.col);
				String pTypeStr = p.type;
				if (!pTypeStr.equals(dv) && !pTypeStr.contains(dv + ",") && !pTypeStr.contains("," + dv)) {
					continue;
				}
				StringBuilder fields = new StringBuilder();
				StringBuilder vals = new StringBuilder();
				Map<String, Object> smd = this.getMetaMapItemByKey(sentity);
				String keyCol = (String) smd.get("idColName");
				fields.append(keyCol).append(", ");
				vals.append(this.normalizeValue(row.get(idName), idType)).append(", ");
				@SuppressWarnings("unchecked") Map<String, Pair> attrs = (Map<String, Pair>) smd.get("columns");
				for (String attr : attrs.keySet()) {
					if (row.has(attr)) {
						Pair a = attrs.get(attr);
						// Skips the column already recorded as the parent foreign key in the main
						// insert above.
						if (!a.col.equals(foreignkey)) {
							fields.append(a.col).append(", ");
							vals.append(this.normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type))
									.append(", ");
						}
					}
				}
				// ManyToOne keys of the subclass are taken from a nested object's key field when
				// present and non-null, or from a scalar value directly.
				if (smd.containsKey("inverseid")) {
					@SuppressWarnings("unchecked") Map<String, Pair> lookup = (Map<String, Pair>) smd.get("inverseid");
					for (String property : lookup.keySet()) {
						if (row.has(property) && !row.isNull(property)) {
							Object obj = row.get(property);
							Pair pair = lookup.get(property);
							if (obj instanceof JSONObject record) {
								if (record.has(pair.col) && !record.isNull(pair.col)) {
									fields.append(pair.col).append(", ");
									vals.append(this.normalizeValue(record.get(pair.col), pair.type)).append(", ");
								}
							} else {
								fields.append(pair.col).append(", ");
								vals.append(this.normalizeValue(row.get(property), pair.type)).append(", ");
							}
						}
					}
				}
				// The parent foreign key is added when the subclass columns contain a property
				// named like that column, a parent id exists, and the column is not already
				// listed.
				@SuppressWarnings("unchecked") Map<String, Pair> associations = (Map<String, Pair>) md.get("associations");
				if (associations != null) {
					for (String ass : associations.keySet()) {
						Pair pair = associations.get(ass);
						foreignkey = pair.col;
						if (attrs.containsKey(foreignkey) && pIdValue != null && fields.indexOf(foreignkey + ", ") == -1) {
							fields.append(foreignkey).append(", ");
							vals.append(this.normalizeValue(pIdValue, pair.type)).append(", ");
						}

					}
				}
				fields.delete(fields.length() - 2, fields.length());
				vals.delete(vals.length() - 2, vals.length());
				fields.insert(0, "INSERT INTO " + smd.get("tableName") + " (");
				fields.append(") VALUES (");

				fields.append(vals);
				fields.append(")");
				this.sqlAction.exec("EntityService@doInsert-child", fields.toString(), dataSourceName);

				// Cascades links that only the subclass declares, as the update path does.
				@SuppressWarnings("unchecked") HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
				HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
				Iterator<String> itrLink = row.keys();
				while (itrLink.hasNext()) {
					String attr = itrLink.next();
					if (!pLinks.containsKey(attr) && links.containsKey(attr) && row.has(attr)) {
						Pair pair = links.get(attr);
						Map<String, Object> cmd = this.getMetaMapItemByKey(pair.col);
						String cEntityName = (String) smd.get("entityName");
						if (row.isNull(attr)) {
							if (pair.col.equals(attr)) {
								this.delete((String) cmd.get("tableName"), row.get(idName));
							}
							continue;
						}// null end
						// Children of subclass links receive the freshly assigned id as their
						// parent id.
						this.doSave(row, row.get(idName), attr, cmd, cEntityName, dataSourceName);
					} // contain end
				} // while end
				break;
			}
		}
		this.handleInverses(row, md, dataSourceName);
		return affectedRows;
	}

	/**
	 * Walks the child-to-parent map upward from entity. With C→B and B→A, hasParent(C, A) checks B
	 * and then A and returns true. It returns false once an entity has no parent entry, and entity
	 * itself is never compared.
	 */
	private boolean hasParent(String entity, String pEntityName) {
		while (EntityService.getEntityLiftMap().containsKey(entity)) {
			String pEntity = EntityService.getEntityLiftValueByKey(entity);
			if (pEntity.equals(pEntityName)) {
				return true;
			}
			else {
				entity = pEntity;
			}
		}
		return false;
	}

	/**
	 * Runs an INSERT on the Hibernate session's connection for the given data source and reads the
	 * first generated key as a long, returned as text. When no rows are affected nothing is stored
	 * and the result is null; a successful insert with no generated key throws.
	 */
	private Tuple rawJdbcUpdate(String sql, String dataSourceName) {
		// A holder is needed because the doWork callback cannot assign a local variable of the
		// enclosing method.
		AtomicReference<Tuple> tuple = new AtomicReference<>();
		return DynamicDataSource.withDataSource(dataSourceName, () -> {
			this.sessionPool.getSession()
							.doWork(connection -> {
								LOGGER.info("执行原生SQL：{\n{}\n}", sql);
								PreparedStatement statement = connection.prepareStatement(sql,
										Statement.RETURN_GENERATED_KEYS);
								int affectedRows = statement.executeUpdate();
								if (affectedRows != 0) {
									ResultSet rs = statement.getGeneratedKeys();
									if (rs.next()) {
										String idValue = String.valueOf(rs.getLong(1));
										tuple.set(new Tuple(affectedRows, idValue));
									} else {
										throw new RuntimeException("得到插入记录id失败。");
									}
								}
							});
			return tuple.get();
		});
	}

	/**
	 * Draws the next sequence value: PostgreSQL uses nextval('seq'), and every other database the
	 * seq.nextval from dual form. The value is read through the newid alias and later inlined
	 * unquoted in the INSERT.
	 */
	private String getLastSeqId(String seq, String dataSourceName) {
		String sql;
		DbType dbType = DynamicDataSource.getDbType();
		if (dbType == DbType.postgresql) {
			sql = "SELECT nextval('" + seq + "') newid";
		} else {
			sql = "select " + seq + ".nextval newid from dual";
		}
		return this.sqlAction.queryAll("EntityService@getLastSeqId", sql, dataSourceName).getJSONObject(0).get("newid")
				.toString();
	}

	/**
	 * Computes the next version literal. Timestamp versions ignore verValue and become
	 * current_timestamp on Oracle, or the JVM clock formatted yyyy-MM-dd HH:mm:ss elsewhere.
	 * Numeric versions become 1 when absent, otherwise the value plus one, so "7" gives 8; a
	 * non-integer value makes parseInt throw.
	 */
	private String normalizeVer(Object verValue, ColumnTypeEnum verType) {
		DbType dbType = DynamicDataSource.getDbType();
		if (verType == ColumnTypeEnum.COL_TIME) {
			if (dbType == DbType.oracle) {
				return "current_timestamp";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return "'" + sdf.format(new Date()) + "'";
		} else if (verValue == null) {
			return "1";
		} else {
			return String.valueOf(Integer.parseInt(String.valueOf(verValue)) + 1);
		}
	}

	/**
	 * Renders a value as an SQL literal for the column type under the current database, with Java
	 * null becoming null. Numbers pass through BigDecimal, so 1E+3 becomes 1000 and "" becomes
	 * null. Strings, dates and times are single-quoted with quotes doubled. Unknown types raise a
	 * ServiceException with status 506.
	 */
	private String normalizeValue(Object value, ColumnTypeEnum valType) {
		if (value == null) {
			return "null";
		}
		DbType dbType = DynamicDataSource.getDbType();
		String sql;
		switch (valType) {
			case COL_INTEGER:
			case COL_DOUBLE:
			case COL_LONG:
			case COL_DECIMAL:
				if ("".equals(value)) {
					return "null";
				}
				return new BigDecimal(String.valueOf(value)).toPlainString();
			case COL_STRING:
				return "'" + value.toString().replace("'", "''") + "'";
			// Oracle stores booleans as 'Y' or 'N' and needs a Boolean value for the cast.
			// Elsewhere Byte and Integer values pass through as numbers and true or false become 1
			// or 0.
			case COL_BOOLEAN:
				if (dbType == DbType.oracle) {
					return "'" + ((Boolean) value ? "Y" : "N") + "'";
				} else if (value instanceof Byte) {
					return value.toString();
				} else if (value instanceof Integer) {
					return value.toString();
				} else {
					return (Boolean) value ? "1" : "0";
				}
			case COL_DATE:
				// On Oracle only the first 10 characters, the yyyy-MM-dd part, are parsed, so
				// "2020-01-02 10:00:00" is stored as a date without time.
				if (dbType == DbType.oracle) {
					return "TO_DATE(SUBSTR('" + value.toString().replace("'", "''") + "', 1, 10), 'YYYY-MM-DD')";
				} else {
					return "'" + value.toString().replace("'", "''") + "'";
				}
			case COL_TIME:
				if (dbType == DbType.oracle) {
					return "TO_TIMESTAMP('" + value.toString().replace("'", "''") + "', 'YYYY-MM-DD HH24:MI:SS')";
				} else {
					return "'" + value.toString().replace("'", "''") + "'";
				}
			case COL_CLOB:
				// The text is cut into 2000-character pieces, each wrapped in TO_CLOB and joined
				// with ||, so that no single literal exceeds 2000 characters. 4500 characters give
				// pieces of 2000, 2000 and 500, and the final || is trimmed.
				if (dbType == DbType.oracle) {
					sql = value.toString();
					StringBuilder s = new StringBuilder();
					String[] parts = StrUtil.split(sql, 2000);
					for (String part : parts) {
						s.append("TO_CLOB('").append(part.replace("'", "''")).append("')||");
					}
					int length = s.length();
					s.delete(length - 2, length);
					return s.toString();

				} else {
					return "'" + value.toString().replace("'", "''") + "'";
				}
			default:
				throw new ServiceException("传递数据类型出错", 506);
		}
	}

	/**
	 * Loads rows into a SQL Server table with the driver's bulk copy. An empty SELECT ... WHERE 1
	 * = 0 gives a CachedRowSet the table's column layout, each JSON row is added as an insert row,
	 * and SQLServerBulkCopy streams the set. The id column is included and KeepIdentity is on, so
	 * supplied ids are kept. The driver commits each 8000-row batch in its own internal
	 * transaction.
	 */
	public void sqlserverBulkInsert(String entityName, JSONArray rowArray, String dataSourceName) {
		Map<String, Object> map = this.getMetaMapItemByKey(entityName);
		String tableName = map.get("tableName").toString();
		String idColName = map.get("idColName").toString();
		ColumnTypeEnum typeEnum = (ColumnTypeEnum) map.get("idType");
		@SuppressWarnings("unchecked") Map<String, Pair> normalColumns = (Map<String, Pair>) map.get("columns");
		// Maps each JSON property, including the id, to its column and type. HashMap order does
		// not matter because values are set by column name.
		Map<String, Pair> allColumns = new HashMap<>(normalColumns.size() + 1);
		allColumns.put(map.get("idName").toString(), new Pair(idColName, typeEnum));
		allColumns.putAll(normalColumns);
		DynamicDataSource.withDataSource(dataSourceName, () -> this.sessionPool.getSession()
																			   .doWork(connection -> {
																				   PreparedStatement statement =
																						   connection.prepareStatement(
																								   "SELECT * FROM " + tableName + " WHERE 1 = 0");
																				   try (ResultSet rs = statement.executeQuery(); CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet()) {
																					   crs.populate(rs);
																					   for (Object o : rowArray) {
																						   JSONObject params = (JSONObject) o;
																						   crs.moveToInsertRow();
																						   for (Map.Entry<String, Pair> entry : allColumns.entrySet()) {
																							   Pair pair = entry.getValue();
																							   String key = pair.col;
																							   // Absent properties read as null and take the
																							   // defaults below: an empty string, 0, false, or the
																							   // current time for dates and timestamps.
																							   Object value = params.opt(entry.getKey());
																							   switch (pair.type) {
																								   case COL_STRING:
																									   crs.updateString(key, value == null ? "" :
																											   value.toString());
																									   break;
																								   case COL_INTEGER:
																									   crs.updateInt(key,
																											   Integer.parseInt(value == null ? "0" :
																													   value.toString()));
																									   break;
																								   case COL_DOUBLE:
																									   crs.updateDouble(key,
																											   Double.parseDouble(value == null ? "0" :
																													   value.toString()));
																									   break;
																								   case COL_LONG:
																									   crs.updateLong(key, Long.parseLong(value == null ? "0" : value.toString()));
																									   break;
																								   case COL_DECIMAL:
																									   crs.updateBigDecimal(key,
																											   new BigDecimal(value == null ? "0" : value.toString()));
																									   break;
																								   case COL_BOOLEAN:
																									   crs.updateBoolean(key,
																											   Boolean.parseBoolean(value == null ? "false" :
																													   value.toString()));
																									   break;
																								   case COL_DATE:
																									   crs.updateDate(key, (value == null ?
																											   DateTime.now() :
																											   DateUtil.parse(value.toString())).toSqlDate());
																									   break;
																								   case COL_TIME:
																									   crs.updateTimestamp(key,
																											   new java.sql.Timestamp((value == null ?
																													   DateTime.now() :
																													   DateUtil.parse(value.toString())).toSqlDate()
																																			.getTime()));
																									   break;
																							   }
																						   }
																						   crs.insertRow();
																						   crs.moveToCurrentRow();
																					   }
																					   SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
																					   copyOptions.setKeepIdentity(true);
																					   copyOptions.setBatchSize(8000);
																					   copyOptions.setUseInternalTransaction(true);
																					   // Bulk copy opens its own connection from the data
																					   // source's JDBC URL, with the user name and password
																					   // appended as properties. A ";" is added first when
																					   // the URL lacks one.
																					   AfDataSourceConfig dataSource = DynamicDataSource.getWrapper().getConfig();
																					   String jdbcUrl = dataSource.getUrl();
																					   if (!jdbcUrl.endsWith(";")) {
																						   jdbcUrl = jdbcUrl + ";";
																					   }
																					   jdbcUrl = jdbcUrl + "username=" + dataSource.getUsername() + ";password=" + dataSource.getPassword() + ";";
																					   try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(jdbcUrl)) {
																						   bulkCopy.setBulkCopyOptions(copyOptions);
																						   bulkCopy.setDestinationTableName(tableName);
																						   bulkCopy.writeToServer(crs);
																					   }
																				   }
																			   }));
	}

	/**
	 * Rebuilds the module map from the configured subclass list, mapping each module name to a
	 * one-entry map {name: module}. An absent list leaves it empty, so loadMetaData then reads
	 * only the root subclass.xml.
	 */
	public void loadSubclassMap() {
		SUBCLASS_MODULE_MAP = new LinkedHashMap<>();
		List<String> subClassList = this.dynamicDataSourceConfig.getSubClass();
		if (subClassList != null) {
			for (String name : subClassList) {
				Map<String, String> module = new HashMap<>(1);
				module.put("name", name);
				SUBCLASS_MODULE_MAP.put(name, module);
			}
		}
	}

	/**
	 * Makes two passes per data source, with that source bound. First getMetaData builds every
	 * entity's entry; then ManyToOne properties are recorded in inverses (property to target
	 * entity) and inverseid (property to target key column and id type), which needs the target's
	 * entry to exist already. subclass.xml is applied afterwards against whichever data source is
	 * current at that point.
	 */
	public void loadMetaData() {
		Set<String> dataSourceNameList = DynamicDataSource.getDataSourceMap().keySet();
		for (String dataSource : dataSourceNameList) {
			DynamicDataSource.withDataSource(dataSource, () -> {
				Map<String, AbstractEntityPersister> map = this.getStringClassMetadataMap();
				for (String entityName : map.keySet()) {
					this.getMetaData(entityName);
				}
				for (String entityName : map.keySet()) {
					Map<String, Object> hash = this.getMetaMapItemByKey(entityName);
					MappingMetamodel metamodel = this.sessionPool.getSessionFactory().getMappingMetamodel();
					EntityPersister cmd = metamodel.getEntityDescriptor(entityName);
					HashMap<String, String> inverses = new HashMap<>(16);
					hash.put("inverses", inverses);
					HashMap<String, Pair> inverseMap = new HashMap<>(16);
					hash.put("inverseid", inverseMap);
					for (String property : cmd.getPropertyNames()) {
						Type type = cmd.getPropertyType(property);
						if (type instanceof ManyToOneType mto) {
							String linkedEntity = mto.getAssociatedEntityName();
							String colName = mto.getAssociatedJoinable(this.sessionPool.getSessionFactory())
												.getKeyColumnNames()[0];
							inverses.put(property, linkedEntity);
							// Throws when the target entity was skipped in the first pass because
							// it has no identifier property, so no entry was stored for it.
							inverseMap.put(property, new Pair(colName, (ColumnTypeEnum) this.getMetaMapItemByKey(linkedEntity).get("idType")));
						}
					}
				}
			});
		}
		SAXReader reader = new SAXReader();
		// The root subclass.xml is applied before the module files. A module file naming the same
		// child entity overwrites the root entry, because both maps are written with put.
		IOTools.getStream("subclass.xml", stream -> loadSubclass(reader, stream));
		Map<String, Map<String, String>> maps = getSubClassMap();
		for (String moduleName : maps.keySet()) {
			// The empty module name maps to the root path /subclass.xml, and module m maps to
			// /m/subclass.xml.
			if (!"".equals(moduleName)) {
				moduleName = moduleName + "/";
			}
			String finalModuleName = moduleName; // 本地变量只能赋值一次，需要额外赋值一个新的变量
			IOTools.getStream("/" + finalModuleName + "subclass.xml", stream ->
					loadSubclass(reader, stream), (notFindPath) ->
					LOGGER.info("{}模块下无subclass.xml文件", finalModuleName));
		}
	}

	/**
	 * Collects every entity persister of the session factory by entity name, in the metamodel's
	 * iteration order.
	 */
	private Map<String, AbstractEntityPersister> getStringClassMetadataMap() {
		MappingMetamodel metaModelImpl = this.sessionPool.getSessionFactory().getMetamodel();
		Map<String, AbstractEntityPersister> map = new LinkedHashMap<>(48);
		metaModelImpl.forEachEntityDescriptor(entityPersister -> {
			AbstractEntityPersister aep = (AbstractEntityPersister) entityPersister;
			map.put(aep.getEntityName(), aep);
		});
		return map;
	}

	@SuppressWarnings("unchecked")
	private void loadSubclass(SAXReader reader, InputStream input) {
		Document document;
		try {
			document = reader.read(input);

		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
		Element root = document.getRootElement();
		Iterator<Element> it = root.elementIterator("entity");
		while (it.hasNext()) {
			Element elm = it.next();
			String entityName = elm.attribute("name")
								   .getValue();
			String parentEntity = elm.attribute("parentEntity")
									 .getValue();
			String discProperty = elm.attribute("discProperty")
									 .getValue();
			String discriminator = elm.attribute("discriminator")
									  .getValue();
			if (EntityService.getMetaMap().containsKey(parentEntity)) {
				Map<String, Object> em = this.getMetaMapItemByKey(parentEntity);
				Map<String, SubClasses> subclasses;
				if (em.containsKey("subclasses")) {
					subclasses = (LinkedHashMap<String, SubClasses>) em.get("subclasses");
				} else {
					subclasses = new LinkedHashMap<>();
					em.put("subclasses", subclasses);
				}
				subclasses.put(entityName, new SubClasses(discProperty, discriminator));
				EntityService.putEntityLiftValue(entityName, parentEntity);
			}
		}
	}

	/**
	 * Builds and caches the metadata for one entity. It recurses into collection entities so that
	 * their entries exist before associations are added to them; a self-reference reuses the map
	 * under construction. Entities without an identifier property return null with a warning, and
	 * unsupported id generators raise a ServiceException.
	 */
	private Map<String, Object> getMetaData(String entityName) {
		if (EntityService.getMetaMap().containsKey(entityName)) {
			return this.getMetaMapItemByKey(entityName);
		}
		Map<String, Object> map = new HashMap<>(12);
		map.put("entityName", entityName);
		MappingMetamodel metamodel = this.sessionPool.getSessionFactory().getMappingMetamodel();
		AbstractEntityPersister aep = (AbstractEntityPersister) metamodel.getEntityDescriptor(entityName);
		map.put("tableName", aep.getTableName());
		String attr = aep.getIdentifierPropertyName();
		if (attr == null) {
			LOGGER.warn("停止处理【{}】的映射，可能含有不支持的映射结构", entityName);
			return null;
		}
		map.put("idName", attr);
		String idColName = aep.getPropertyColumnNames(attr)[0];
		map.put("idColName", idColName);
		ColumnTypeEnum idType = ColumnTypeEnum.toType(aep.getIdentifierType()
														  .getName());
		map.put("idType", idType);
		Generator idg = aep.getGenerator();
		if (idg instanceof UUIDGenerator || idg instanceof UuidGenerator || idg instanceof UUIDHexGenerator
				|| idg instanceof GUIDGenerator) {
			map.put("idGenerator", IDTypeEnum.ID_GUID.getValue());
		} else if (idg instanceof SequenceStyleGenerator generator) {
			String name =
					generator.getDatabaseStructure()
							 .getPhysicalName()
							 .render();
			map.put("sequence", name);
			map.put("idGenerator", IDTypeEnum.ID_SEQ.getValue());
		} else if (idg instanceof IdentityGenerator) {
			map.put("idGenerator", IDTypeEnum.ID_AUTO.getValue());
		} else if (idg instanceof Assigned) {
			map.put("idGenerator", IDTypeEnum.ID_ASSIGNED.getValue());
		} else if (idg instanceof ForeignGenerator) {
			map.put("idGenerator", IDTypeEnum.ID_FOREIGNER.getValue());
		} else {
			throw new ServiceException(
					"不支持的Hibernate Id生成器类型，请咨询研发组" + idg.getClass()
																	  .getName());
		}
		// For a versioned entity, the version property, its column and its type are recorded so
		// that inserts and updates can maintain the version.
		if (aep.isVersioned()) {
			attr = aep.getPropertyNames()[aep.getVersionProperty()];
			map.put("verName", attr);
			map.put("verColName", aep.getPropertyColumnNames(attr)[0]);
			map.put("verType", ColumnTypeEnum.toType(aep.getPropertyType(attr)
														.getName()));
		}

		Map<String, Pair> columns = new LinkedHashMap<>(8);
		map.put("columns", columns);
		Map<String, Pair> links = new HashMap<>(1);
		map.put("links", links);
		Map<String, Pair> onetoone = new HashMap<>(1);
		map.put("onetoone", onetoone);
		Map<String, Pair> onetomany = new HashMap<>(1);
		map.put("onetomany", onetomany);
		for (String property : aep.getPropertyNames()) {
			Type type = aep.getPropertyType(property);
			// Collection and one-to-one properties become links to the associated entity and its
			// key column. ManyToOne properties are left to loadMetaData's second pass, and every
			// other property becomes a plain column with its Hibernate type name.
			if (type instanceof CollectionType || type instanceof OneToOneType) {
				SessionFactoryImplementor sf = this.sessionPool.getSessionFactory();
				Joinable ja;
				String linkEntity;
				if (type instanceof CollectionType st) {
					ja = st.getAssociatedJoinable(sf);
					linkEntity = st.getAssociatedEntityName(sf);
				} else {
					OneToOneType st = (OneToOneType) type;
					ja = st.getAssociatedJoinable(sf);
					linkEntity = st.getAssociatedEntityName(sf);
				}
				String foreignKey = ja.getKeyColumnNames()[0];
				String link;
				if (type instanceof OneToOneType) {
					link = property;
				} else {
					// A collection role is entityName.property, so removing entityName plus the
					// dot leaves the property: role Order.items gives items.
					link = ja.getName()
							 .substring(entityName.length() + 1);
					Map<String, Object> linkedMap;
					if (linkEntity.equals(entityName)) {
						linkedMap = map;
					} else {
						linkedMap = this.getMetaData(linkEntity);
					}
					assert linkedMap != null;
					// Tells the child entity which column references this parent. associations
					// maps the parent entity name to the foreign-key column and the parent's id
					// type, which doInsert and doUpdate use when saving children.
					if (!linkedMap.containsKey("associations")) {
						Map<String, Object> pkfk = new HashMap<>();
						pkfk.put(entityName, new Pair(foreignKey, idType));
						linkedMap.put("associations", pkfk);
					} else {
						@SuppressWarnings("unchecked")
						Map<String, Object> pkfk = (HashMap<String, Object>) linkedMap.get("associations");
						pkfk.put(entityName, new Pair(foreignKey, idType));
					}
				}
				links.put(link, new Pair(linkEntity, foreignKey));
				if (type instanceof CollectionType) {
					onetomany.put(link, new Pair(linkEntity, foreignKey));
				} else {
					onetoone.put(link, new Pair(linkEntity, foreignKey));
				}
			} else if (!(type instanceof ManyToOneType)) {
				String columnName = aep.getPropertyColumnNames(property)[0];
				columns.put(property, new Pair(columnName, type.getName()));
			}
		}
		EntityService.putMetaMapItem(entityName, map);
		return map;
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T deepClone(T o) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(o);
		out.flush();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
		return (T) o.getClass()
					.cast(in.readObject());
	}

	@SuppressWarnings("unchecked")
	private void enhanceMetaData(Map<String, Object> pmd, String entityName) throws IOException, ClassNotFoundException {
		Map<String, Object> md = this.getMetaMapItemByKey(entityName);
		HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
		HashMap<String, Pair> plinks = (HashMap<String, Pair>) pmd.get("links");
		for (String key : links.keySet()) {
			plinks.put(key,
					this.deepClone(links.get(key)));
		}
		Map<String, SubClasses> sub;
		if (md.containsKey("subclasses")) {
			sub = (LinkedHashMap<String, SubClasses>) md.get("subclasses");
		} else {
			sub = new LinkedHashMap<>();
		}
		Map<String, SubClasses> psub;
		if (pmd.containsKey("subclasses")) {
			psub = (LinkedHashMap<String, SubClasses>) pmd.get("subclasses");
		} else {
			psub = new LinkedHashMap<>();
		}
		for (String key : sub.keySet()) {
			psub.put(key,
					this.deepClone(sub.get(key)));
		}
		HashMap<String, String> inv = (HashMap<String, String>) md.get("inverses");
		HashMap<String, String> pinv = (HashMap<String, String>) pmd.get("inverses");
		for (String key : inv.keySet()) {
			pinv.put(key,
					inv.get(key));
		}
		HashMap<String, Pair> invid;
		if (md.containsKey("inverseid")) {
			invid = (HashMap<String, Pair>) md.get("inverseid");
		} else {
			invid = new HashMap<>(0);
		}
		HashMap<String, Pair> pinvid;
		if (pmd.containsKey("inverseid")) {
			pinvid = (HashMap<String, Pair>) pmd.get("inverseid");
		} else {
			pinvid = new HashMap<>(invid.size());
		}
		for (String key : invid.keySet()) {
			pinvid.put(key,
					this.deepClone(invid.get(key)));
		}
	}

	/**
	 * Each remote call gets a Feign client for serviceName, passes the flag "inner", and turns the
	 * R response into JSON with parseResponseJson.
	 */
	public JSONObject remoteDelete(String serviceName, String entityName, Object id) {
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<Map<String, Object>> result = remoteEntityService.deleteById(entityName, String.valueOf(id), "inner");
		return result.parseResponseJson();
	}

	public JSONObject remoteDeleteAllByIds(String serviceName, String entityName, JSONArray ids) {
		JSONObject params = new JSONObject();
		params.put("ids", ids);
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<Map<String, Object>> result =
				remoteEntityService.deleteAllByIds(entityName,
						params.toString(), "inner");
		return result.parseResponseJson();
	}

	/**
	 * Columns and ids travel together as a JSON string. The overload without columns sends null,
	 * which JSONObject.put treats as removing the key, so the body then holds only ids.
	 */
	public JSONObject remoteFindAllByIds(String serviceName, String columns, String entityName, JSONArray ids) {
		JSONObject params = new JSONObject();
		params.put("columns", columns);
		params.put("ids", ids);
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<List<Object>> result =
				remoteEntityService.findAllByIds(entityName, params.toString(), "inner");
		return result.parseResponseJson();
	}

	public JSONObject remoteFindAllByIds(String serviceName, String entityName, JSONArray ids) {
		return this.remoteFindAllByIds(serviceName, null, entityName, ids);
	}

	public JSONObject remoteGetCount(String serviceName, String entityName) {
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<Map<String, Object>> result =
				remoteEntityService.getCount(entityName, "inner");
		return result.parseResponseJson();
	}

	public JSONObject remoteFindAll(String serviceName, String columns, String entityName) {
		JSONObject params = new JSONObject();
		params.put("columns", columns);
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<List<Object>> result =
				remoteEntityService.findAll(entityName, params.toString(), "inner");
		return result.parseResponseJson();
	}

	public JSONObject remoteFindAll(String serviceName, String entityName) {
		return this.remoteFindAll(serviceName, "*", entityName);
	}

	public JSONObject remoteGetById(String serviceName, String columns, String entityName, Object id) {
		JSONObject params = new JSONObject();
		params.put("columns", columns);
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<Map<String, Object>> result =
				remoteEntityService.getById(entityName, String.valueOf(id), params.toString(), "inner");
		return result.parseResponseJson();
	}

	public JSONObject remoteGetById(String serviceName, String entityName, Object id) {
		return this.remoteGetById(serviceName, "*", entityName, id);
	}

	/**
	 * Sends the row, the key list and the cover flag in one JSON body. The overload without
	 * isCover sends true, as local saveByKey does.
	 */
	public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray,
			Boolean isCover) {
		JSONObject params = new JSONObject();
		params.put("entity", row);
		params.put("keyArray", keyArray);
		params.put("isCover", isCover);
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<Map<String, Object>> result =
				remoteEntityService.saveByKey(entityName, params.toString(), "inner");
		return result.parseResponseJson();
	}

	public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray) {
		return this.remoteSaveByKey(serviceName, entityName, row, keyArray, true);
	}

	/**
	 * A single row goes to the remote save endpoint, while the array overload below uses
	 * saveBatch.
	 */
	public JSONObject remotePartialSave(String serviceName, String entityName, JSONObject row) {
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<Map<String, Object>> result =
				remoteEntityService.save(entityName, row.toString(), "inner");
		return result.parseResponseJson();
	}

	public JSONObject remotePartialSave(String serviceName, String entityName, JSONArray rowArray) {
		RemoteEntityService remoteEntityService = this.dynamicFeignClientFactory.getFeignClient(
				RemoteEntityService.class, serviceName);
		R<List<Object>> result =
				remoteEntityService.saveBatch(entityName, rowArray.toString(), "inner");
		return result.parseResponseJson();
	}
}
