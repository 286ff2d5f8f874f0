/*
 * Contract for category persistence: writes (create, create in another structure, update, delete
 * by id) and reads scoped by the pair apiObjetId and structureId. Single lookups return Optional,
 * while batch and listing calls return a List or a Spring Data Page driven by the caller's
 * Pageable.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.enums.CategoryType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CategoryService {
    Category createCategory(Category category);
    Category createCategoryInOtherStructure(Category category);
    Category updateCategory(Category category);
    void deleteCategory(String id);
    Optional<Category> getCategoryById(String id, String apiObjetId, String structureId);
    Optional<Category> getCategoryByNameAndType(String name, CategoryType type,String apiObjetId,String structureId);
    List<Category> findCategoryByListId(List<String> listId,String apiObjetId,String structureId);
    /**
     * Returns a Category rather than an Optional, unlike getCategoryByNameAndType with the same
     * four arguments.
     */
    Category saveIfNotExist(String name, CategoryType type,String apiObjetId,String structureId);
    /**
     * state is a plain String filter; the date-range and list-type listings take no state
     * argument.
     */
    Page<Category> findAllCategorys(String apiObjetId,String structureId,Pageable pageable,String state);
    Page<Category> findAllCategorysByCreateDateBetween(String apiObjetId,String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);
    Page<Category> findAllCategorysByType(CategoryType type, String apiObjetId,String structureId,Pageable pageable,String state);
    Page<Category> findAllCategorysByListType(List<CategoryType> listType, String apiObjetId,String structureId,Pageable pageable);
}
