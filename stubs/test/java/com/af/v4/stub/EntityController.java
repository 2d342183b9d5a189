/*
 * 替身（stub）：代替远程af服务的实体接口，即 RemoteEntityService 的各个路由。
 * 远程af服务在此不可得；示例应用自己提供这些路由，每个调用交给本项目的 EntityService，结果包装为 R，
 * 于是 EntityService.remote* 经HTTP回到示例本身。
 */
package com.af.v4.stub;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.jpa.service.EntityService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/entity")
public class EntityController {
    private final EntityService entityService;

    public EntityController(EntityService entityService) {
        this.entityService = entityService;
    }

    private static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.setCode(200);
        r.setMsg("success");
        r.setData(data);
        return r;
    }

    @PostMapping("/delete/{entityName}/{id}")
    public R<Map<String, Object>> deleteById(@PathVariable String entityName, @PathVariable String id,
                                             @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) {
        return ok(Map.of("affectedRows", entityService.delete(entityName, id)));
    }

    @PostMapping("/deleteAllByIds/{entityName}")
    public R<Map<String, Object>> deleteAllByIds(@PathVariable String entityName, @RequestBody String data,
                                                 @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) {
        JSONArray ids = new JSONObject(data).getJSONArray("ids");
        return ok(Map.of("affectedRows", entityService.deleteAllByIds(entityName, ids)));
    }

    @PostMapping("/findAllByIds/{entityName}")
    public R<List<Object>> findAllByIds(@PathVariable String entityName, @RequestBody String data,
                                        @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) {
        JSONObject params = new JSONObject(data);
        return ok(entityService.findAllByIds(params.optString("columns", "*"), entityName, params.getJSONArray("ids")).toList());
    }

    @PostMapping("/getCount/{entityName}")
    public R<Map<String, Object>> getCount(@PathVariable String entityName,
                                           @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) {
        return ok(Map.of("count", entityService.getCount(entityName)));
    }

    @PostMapping("/findAll/{entityName}")
    public R<List<Object>> findAll(@PathVariable String entityName, @RequestBody String data,
                                   @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) {
        return ok(entityService.findAll(new JSONObject(data).optString("columns", "*"), entityName).toList());
    }

    @PostMapping("/getById/{entityName}/{id}")
    public R<Map<String, Object>> getById(@PathVariable String entityName, @PathVariable String id, @RequestBody String data,
                                          @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) {
        JSONObject row = entityService.getById(new JSONObject(data).optString("columns", "*"), entityName, id);
        return ok(row == null ? null : row.toMap());
    }

    @PostMapping("/saveByKey/{entityName}")
    public R<Map<String, Object>> saveByKey(@PathVariable String entityName, @RequestBody String data,
                                            @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) throws Exception {
        JSONObject params = new JSONObject(data);
        return ok(entityService.saveByKey(entityName, params.getJSONObject("entity"), params.getJSONArray("keyArray"),
                params.optBoolean("isCover", true)).toMap());
    }

    @PostMapping("/save/{entityName}")
    public R<Map<String, Object>> save(@PathVariable String entityName, @RequestBody String data,
                                       @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) throws Exception {
        return ok(entityService.partialSave(entityName, new JSONObject(data)).toMap());
    }

    @PostMapping("/saveBatch/{entityName}")
    public R<List<Object>> saveBatch(@PathVariable String entityName, @RequestBody String data,
                                     @RequestHeader(RemoteEntityService.FROM_SOURCE) String source) throws Exception {
        return ok(entityService.partialSave(entityName, new JSONArray(data)).toList());
    }
}
