/*
 * Converts a cache block to and from a compact JSON array of the form [start, end, cells], where
 * each cell is written as an array of its property values in the order of the property list in the
 * shared cell meta, not as named fields. Deserialization pairs each position back with that same
 * list, so both sides must use a meta with the same property order. Null cells are written as null
 * entries, so cell positions survive a round trip.
 */
package kd.tmc.fpm.business.cache.serialize;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.cache.data.CacheBlock;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;

public class CacheBlockSerializer implements IFpmSerializer<CacheBlock> {

    private CacheCellMeta meta;

    public CacheBlockSerializer(CacheCellMeta meta) {
        this.meta = meta;
    }

    @Override
    public String serialize(CacheBlock object) {
        // Capacity 3 matches the three top-level entries: start, end and the cell array.
        JSONArray jsonArray = new JSONArray(3);
        jsonArray.add(object.getStart());
        jsonArray.add(object.getEnd());

        JSONArray dataArr = new JSONArray(object.getCellList().size());
        // The cell array is added before it is filled; later adds to it show up in the output
        // because the outer array holds that same array object.
        jsonArray.add(dataArr);

        int propCnt = meta.getPropList().size();
        for (CacheCell e : object.getCellList()) {
            if(e != null) {
                JSONArray valueArr = new JSONArray(propCnt);
                for(String prop : meta.getPropList()) {
                    valueArr.add(e.getPropValue(prop));
                }
                dataArr.add(valueArr);
            }
            else {
                dataArr.add(null);
            }
        }
        return jsonArray.toJSONString();
    }

    @Override
    public CacheBlock deserialize(String serializeStr) {
        CacheBlock block = new CacheBlock();

        JSONArray array = JSON.parseArray(serializeStr);
        // Any shape other than exactly three top-level entries is rejected before fields are read.
        if(array.size() != 3) {
            throw new IllegalArgumentException("SerializeStr parse error.");
        }

        block.setStart((Integer) array.get(0));
        block.setEnd((Integer) array.get(1));

        JSONArray dataArr = array.getJSONArray(2);

        List<CacheCell> cellList = new ArrayList<>(dataArr.size());
        block.setCellList(cellList);

        for (int i = 0; i < dataArr.size(); i++) {
            // A JSON null entry gives a null array here and is restored as a null cell at the same
            // index.
            JSONArray data = dataArr.getJSONArray(i);
            if(data == null) {
                cellList.add(null);
            }
            else {
                CacheCell cell = new CacheCell();
                // The loop stops at the shorter of the two lengths; with 3 stored values and 2
                // meta properties only the first 2 are set, and with fewer values than properties
                // the rest stay unset.
                for (int j = 0; j < data.size() && j < meta.getPropList().size(); j++) {
                    String prop = meta.getPropList().get(j);
                    Object propVal = data.get(j);
                    cell.setPropValue(prop, propVal);
                }

                cellList.add(cell);
            }
        }

        return block;
    }
}
