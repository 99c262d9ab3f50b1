/*
 * Supplies the SQL for a mapper's getTotalCount: SELECT COUNT(*) from the entity's table, filtered
 * by those properties that are set in the parameter.
 */
package org.lorvalix.framework.mybatis.mapper.provider;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * 查询总记录数的SQL提供者
 */
public class EntityGetProvider extends MapperTemplate {

    public EntityGetProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    /**
     * 按参数中不为空的属性查询总记录数
     */
    public String getTotalCount(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        // isNotEmpty() tells the WHERE part whether an empty string also counts as unset.
        return "SELECT COUNT(*) " + SqlHelper.fromTable(entityClass, tableName(entityClass))
                + SqlHelper.whereAllIfColumns(entityClass, isNotEmpty());
    }
}
