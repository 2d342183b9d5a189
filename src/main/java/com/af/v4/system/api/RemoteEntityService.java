/*
 * Declares a client contract for calling entity endpoints of another service over HTTP POST. Each
 * method maps to a path under /entity/ with the entity name as a path variable, and some methods
 * also carry an id path variable or a raw string body. Every method sends the caller's source in
 * the from-source request header and gets back an R wrapper holding either a map or a list. The
 * interface holds no state; its Spring mapping annotations define the request shape that whatever
 * implements or proxies it must follow.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 远程实体服务：其它af服务的实体接口，按服务名动态创建
 */
public interface RemoteEntityService {
    /**
     * Header name shared by all nine methods below, so changing it changes the header sent on
     * every call.
     */
    String FROM_SOURCE = "from-source";

    /**
     * Only this method and getById put the id in the path; the batch variants take a body string
     * instead.
     */
    @PostMapping("/entity/delete/{entityName}/{id}")
    R<Map<String, Object>> deleteById(@PathVariable("entityName") String entityName, @PathVariable("id") String id,
                                      @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/deleteAllByIds/{entityName}")
    R<Map<String, Object>> deleteAllByIds(@PathVariable("entityName") String entityName, @RequestBody String data,
                                          @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/findAllByIds/{entityName}")
    R<List<Object>> findAllByIds(@PathVariable("entityName") String entityName, @RequestBody String data,
                                 @RequestHeader(FROM_SOURCE) String source);

    /**
     * getCount is the only call with neither a body nor an id, so only the entity name and the
     * header are sent.
     */
    @PostMapping("/entity/getCount/{entityName}")
    R<Map<String, Object>> getCount(@PathVariable("entityName") String entityName,
                                    @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/findAll/{entityName}")
    R<List<Object>> findAll(@PathVariable("entityName") String entityName, @RequestBody String data,
                            @RequestHeader(FROM_SOURCE) String source);

    /**
     * getById is the only method that sends both a path id and a body string.
     */
    @PostMapping("/entity/getById/{entityName}/{id}")
    R<Map<String, Object>> getById(@PathVariable("entityName") String entityName, @PathVariable("id") String id,
                                   @RequestBody String data, @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/saveByKey/{entityName}")
    R<Map<String, Object>> saveByKey(@PathVariable("entityName") String entityName, @RequestBody String data,
                                     @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/save/{entityName}")
    R<Map<String, Object>> save(@PathVariable("entityName") String entityName, @RequestBody String data,
                                @RequestHeader(FROM_SOURCE) String source);

    @PostMapping("/entity/saveBatch/{entityName}")
    R<List<Object>> saveBatch(@PathVariable("entityName") String entityName, @RequestBody String data,
                              @RequestHeader(FROM_SOURCE) String source);
}
