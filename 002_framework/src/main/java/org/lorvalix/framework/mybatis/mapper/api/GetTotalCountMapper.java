/*
 * Declares a count query whose SQL text is supplied at runtime by EntityGetProvider's dynamicSQL
 * method, returning an int.
 */
package org.lorvalix.framework.mybatis.mapper.api;

import java.util.Map;

import org.apache.ibatis.annotations.SelectProvider;
import org.lorvalix.framework.mybatis.mapper.provider.EntityGetProvider;

/**
 * 查询总记录数Mapper接口
 */
public interface GetTotalCountMapper<T> {

    @SelectProvider(type = EntityGetProvider.class, method = "dynamicSQL")
    int getTotalCount(Map paramMap);
}
